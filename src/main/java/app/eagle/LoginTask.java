/*
 * Base for the login AsyncTasks: onPreExecute disables the OK button and marks okEnabled false,
 * the subclass's doInBackground returns a string resource id, and showResult acts on it on the UI
 * thread. 0 means success and finishes the LoginActivity. A PIN failure returns to the sign-in
 * fragment. Any other id shows its toast and re-enables OK.
 */
package app.eagle;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

abstract class LoginTask extends AsyncTask {

    final LoginFragment fragment;
    final View view;

    LoginTask(LoginFragment fragment_, View view_) {
        super();
        fragment = fragment_;
        view = view_;
    }

    /**
     * The fragment may have been detached while the task ran, so activity can be null and each
     * step using it checks first. Example: toast_password_not_ok shows its toast and restores the
     * OK button.
     */
    protected void showResult(Integer message) {
        LoginActivity activity = (LoginActivity) fragment.getActivity();
        if (message != 0) {
            // show the error if the activity is still there
            if (activity != null) {
                Toast.makeText(
                        activity,
                        fragment.getResources().getString(message),
                        Toast.LENGTH_SHORT
                ).show();
            }
            if (message==R.string.toast_pin_not_ok) {
                // PIN is not okay, sign in again
                if (activity!=null) {
                    activity.showSignInFragment();
                }
            } else {
                // any other error: enable the OK button again
                fragment.okEnabled = true;
                View view = fragment.getView();
                // a view destroyed meanwhile is built again from okEnabled
                if (view != null) {
                    Button button = (Button) view.findViewById(R.id.button_ok);
                    button.setText(R.string.button_ok);
                    button.setEnabled(true);
                }
            }
        } else {
            if (activity!=null) {
                activity.finish();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Subclasses return an Integer resource id from doInBackground, so the cast holds.
        showResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        fragment.okEnabled = false;
        ((Button) view).setText(R.string.button_wait);
        view.setEnabled(false);
    }
}
