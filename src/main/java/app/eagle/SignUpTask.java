package app.eagle;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Runs the sign-up request off the UI thread. The result is a string resource id: either the
 * success message or an error text to show.
 */
class SignUpTask extends AsyncTask<Void, Void, Integer> {
    private final NotSignedUpActivity activity;
    private final String pin, pinAgain, password, passwordAgain;
    private final View button;

    /**
     * Instantiates a new task for processing a registration and initializes it with needed
     * information from the activity for the registration request.
     *
     * @param activity the activity which owns the task
     * @param view     the view which triggered the registration process
     */
    SignUpTask(NotSignedUpActivity activity, View view) {
        this.activity = activity;
        button = view;

        // All four field texts are read here, on the UI thread, so that doInBackground never
        // touches views.
        pin = ((TextView) activity.findViewById(R.id.input_pin))
                .getText().toString();
        pinAgain = ((TextView) activity.findViewById(R.id.input_pin_again))
                .getText().toString();
        password = ((TextView) activity.findViewById(R.id.input_password))
                .getText().toString();
        passwordAgain = ((TextView) activity.findViewById(R.id.input_password_again))
                .getText().toString();
    }

    @Override
    protected void onPreExecute() {
        // Stays disabled until onPostExecute, so a second tap cannot start a parallel request.
        button.setEnabled(false);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return activity.session.createAccount(pin, pinAgain, password, passwordAgain);
    }

    @Override
    protected void onPostExecute(Integer res) {
        // Success is signalled by the toast_registration_sent id itself. Any other id is shown as
        // a toast.
        if (res.intValue() == R.string.toast_registration_sent)
            activity.finishIfSignedUp();
        else
            Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();

        button.setEnabled(true);
    }
}
