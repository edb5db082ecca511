/*
 * Switches the message field between editable and read-only on each click and swaps its text to
 * match.
 */
package al.bts.eagle.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Listener toggling the text field between its two combined texts
 */
class ToggleEditClickListener implements View.OnClickListener {

    final ContactDialogFragment fragment;
    final EditText messageInput;
    final Bundle bundle;

    ToggleEditClickListener(ContactDialogFragment fragment, EditText messageInput, Bundle bundle) {
        this.fragment = fragment;
        this.messageInput = messageInput;
        this.bundle = bundle;
    }

    @Override
    public void onClick(View view) {
        boolean enabled = !messageInput.isEnabled();
        messageInput.setEnabled(enabled);
        // combinedTexts needs at least two entries. Index 0 shows while editable and index 1 while
        // read-only, and only the read-only state makes the click listener forward checked texts.
        messageInput.setText(bundle.getStringArray("combinedTexts")[enabled ? 0 : 1]);
    }
}
