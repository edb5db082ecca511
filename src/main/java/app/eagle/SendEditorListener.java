/*
 * Turns the keyboard's Send action into a click on the send button when that button is enabled.
 * The action is consumed even when the button is disabled; all other actions pass through.
 */
package app.eagle;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SendEditorListener implements TextView.OnEditorActionListener {
    final ChatFragment fragment;
    final View rootView;

    SendEditorListener(ChatFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            View send = rootView.findViewById(R.id.button_send);
            if (send.isEnabled()) {
                send.performClick();
            }
            return true;
        }
        return false;
    }
}
