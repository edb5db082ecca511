/*
 * Refreshes the user's registration off the UI thread for the user list activity. onPreExecute
 * shows a signing-in status and disables the triggering view. doInBackground calls
 * session.refreshRegistration, and onPostExecute reports the outcome with status text and a toast.
 */
package app.eagle;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

class SignInTask extends AsyncTask<Void, Void, Boolean> {
    private final UserListActivity activity;
    private final View button;

    SignInTask(UserListActivity activity, View view) {
        this.activity = activity;
        button = view;
    }

    @Override
    protected void onPreExecute() {
        ((TextView) activity.findViewById(R.id.label_sign_in_status)).setText(R.string.label_signing_in);
        button.setEnabled(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on a background thread, and its Boolean is handed to onPostExecute on the UI
        // thread.
        return activity.session.refreshRegistration();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            ((TextView) activity.findViewById(R.id.label_sign_in_status)).setText(R.string.label_sign_up_in_sent);
            Toast.makeText(activity, R.string.toast_registration_sent, Toast.LENGTH_SHORT).show();

            // The activity's pages are reloaded only after a successful refresh.
            activity.refreshPages();
        } else {
            ((TextView) activity.findViewById(R.id.label_sign_in_status)).setText(R.string.label_not_signed_in);
            Toast.makeText(activity, R.string.toast_registration_not_sent, Toast.LENGTH_SHORT).show();
        }
        // The sign-in button is enabled again after either outcome.
        activity.findViewById(R.id.button_sign_in).setEnabled(true);
    }
}
