package app.eagle;

import android.content.Context;
import android.os.AsyncTask;

class ResetSessionTask
		extends AsyncTask {

    final MyBroadcastReceiver receiver;
    final Context context;

    ResetSessionTask(MyBroadcastReceiver receiver_, Context context_) {
        super();
        receiver = receiver_;
        context = context_;
    }

    /**
     * The reset runs off the UI thread. The result is always true.
     */
    protected Boolean resetInBackground(Void... unused) {
        ChatService.obtainInstance(context.getApplicationContext(), false).resetSession();
        return true;
    }

    @Override
    protected Object doInBackground(Object[] unused) {
        return resetInBackground((Void[]) unused);
    }
}
