/*
 * Runs the ChatService GCM registration check off the UI thread. doInBackground delegates to
 * reRegisterInBackground, which always reports true whatever the check found.
 */
package app.eagle;

import android.content.Context;
import android.os.AsyncTask;

/**
 * A raw AsyncTask, so doInBackground takes and returns Object, and the typed work lives in
 * reRegisterInBackground.
 */
class GcmReRegisterTask
		extends AsyncTask {

    final MyBroadcastReceiver receiver;
    final Context context;

    GcmReRegisterTask(MyBroadcastReceiver receiver_, Context context_) {
        super();
        receiver = receiver_;
        context = context_;
    }

    /**
     * The GCM re-registration runs off the UI thread. The result is always true.
     */
    protected Boolean reRegisterInBackground(Void... unused) {
        ChatService.getInstance(context.getApplicationContext(), false).checkGcmRegistration();
        return true;
    }

    @Override
    protected Object doInBackground(Object[] unused) {
        return reRegisterInBackground();
    }
}
