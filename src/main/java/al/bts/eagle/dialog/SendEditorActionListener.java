package al.bts.eagle.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

/**
 * Listener for the send action of the keyboard
 */
class SendEditorActionListener implements TextView.OnEditorActionListener {

    final ContactDialogFragment fragment;

    SendEditorActionListener(ContactDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Send is consumed even when OK is disabled, so no click and no default handling follow.
        // Other actions return false.
        boolean handled = false;
        // simulate clicking of OK button when user presses Send
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            // simulate clicking of OK button but only
            // if button is enabled
            AlertDialog dialog = (AlertDialog) fragment.getDialog();
            Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // OK is disabled while an action runs, so this keeps Send from starting a second one.
            if (ok.isEnabled()) ok.performClick();
            handled = true;
        }
        return handled;
    }
}
