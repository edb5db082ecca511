/*
 * Unlocks the session in the background with the entered text in one of three stages, holding the
 * session lock throughout. With no open database the text opens the account or else goes to
 * openFakeAccount. With the database open but no PIN it is verified as the password or tried with
 * openFakeAccount. With both open it is checked as the PIN. Success starts the lock timer and
 * returns 0; failures return a toast id without starting it.
 */
package app.eagle;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

class PasswordUnlockTask extends LoginTask {

    final LoginFragment fragment;
    final View view;
    final Activity activity;
    final String password;

    PasswordUnlockTask(LoginFragment fragment, View view, Activity activity) {
        super(fragment, view);
        this.fragment = fragment;
        this.view = view;
        this.activity = activity;
        // Read here on the UI thread, since doInBackground must not touch views.
        password = ((TextView)activity.findViewById(R.id.input_pin_or_password)).getText().toString();
    }

    protected Integer unlock(Void... unused) {

        synchronized (fragment.session) {

            // unlock database with password
            if (fragment.session.database == null) {
                if (fragment.session.openAccount(password)) {
                    /* password okay */
                } else if (fragment.session.openFakeAccount(password)) {
                    /* password okay */
                } else {
                    return R.string.toast_password_not_ok;
                }
            } else

            // database unlocked, unlock preference (with PIN) with password
            if (fragment.session.getPin() == null) {
                if (fragment.session.verifyPassword(password)) {
                    /* password okay */
                } else if (fragment.session.openFakeAccount(password)) {
                    /* password okay */
                } else {
                    return R.string.toast_password_not_ok;
                }
            } else {

                // preference is unlocked but session is not, unlock session with PIN
                if (!fragment.session.checkPin(password)) {
                    // LoginTask answers this id by showing the sign-in fragment rather than
                    // re-enabling OK.
                    return R.string.toast_pin_not_ok;
                }
            }

            /* initiate the session */
            fragment.session.startLockTimer();
        }

        return 0;
    }

    @Override
    protected Object doInBackground(Object[] unused) {
        return unlock((Void[]) unused);
    }
}
