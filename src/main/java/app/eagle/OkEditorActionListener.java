/*
 * Makes the keyboard Done action press the login OK button, but only while it is enabled, so a
 * running task is not started again. Done is consumed either way; other actions return false for
 * default handling.
 */
package app.eagle;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class OkEditorActionListener implements TextView.OnEditorActionListener {

    final LoginFragment fragment;

    OkEditorActionListener(LoginFragment loginFragment) {
        fragment = loginFragment;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId== EditorInfo.IME_ACTION_DONE) {
            View button = fragment.getActivity().findViewById(R.id.button_ok);
            if (button.isEnabled()) {
                button.performClick();
            }
            return true;
        }
        return false;
    }
}
