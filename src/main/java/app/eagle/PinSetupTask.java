/*
 * Sets up credentials for an unencrypted database. The PIN must match its confirmation and be
 * non-empty, and the password must pass isValidPassword, checked in that order before the session
 * lock is taken. changePassword then runs under the lock, and only on its success are the PIN and
 * lock timer set. Returns 0 or a toast string id.
 */
package app.eagle;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

class PinSetupTask extends LoginTask {

    final LoginFragment fragment;
    final View view;
    final Activity activity;
    final String pin;
    final String pinConfirm;
    final String password;
    final String passwordConfirm;

    PinSetupTask(LoginFragment fragment, View view, Activity activity) {
        super(fragment, view);
        this.fragment = fragment;
        this.view = view;
        this.activity = activity;
        // All four fields are read on the UI thread in the constructor, since the background
        // method must not touch views.
        pin = ((TextView)activity.findViewById(R.id.input_pin)).getText().toString();
        pinConfirm = ((TextView)activity.findViewById(R.id.input_pin_again)).getText().toString();
        password = ((TextView)activity.findViewById(R.id.input_password)).getText().toString();
        passwordConfirm = ((TextView)activity.findViewById(R.id.input_password_again)).getText().toString();
    }

    protected Integer setupCredentials(Void... unused) {
        if (!fragment.session.isSameNonEmpty(pin, pinConfirm)) {
            return R.string.toast_pin_not_match_or_empty;
        }
        if (!fragment.session.isValidPassword(password, passwordConfirm)) {
            return R.string.toast_password_not_match_or_short;
        }
        synchronized (fragment.session) {
            if (fragment.session.changePassword(password, passwordConfirm)) {
                // Reached only after changePassword succeeded; setPinIfValid gets the same pair
                // already checked by isSameNonEmpty.
                fragment.session.setPinIfValid(pin, pinConfirm);
                fragment.session.startLockTimer();
            } else {
                return R.string.toast_cannot_encrypt;
            }
        }
        return 0;
    }

    @Override
    protected Object doInBackground(Object[] unused) {
        return setupCredentials((Void[]) unused);
    }
}
