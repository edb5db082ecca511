package al.bts.eagle.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Listener toggling the text field between its two combined texts
 */
class ToggleSecretClickListener implements View.OnClickListener {

    final ContactDialogFragment fragment;
    final EditText secretField;
    final Bundle bundle;

    ToggleSecretClickListener(ContactDialogFragment fragment, EditText secretField, Bundle bundle) {
        this.fragment = fragment;
        this.secretField = secretField;
        this.bundle = bundle;
    }

    @Override
    public void onClick(View view) {
        boolean enabled = !secretField.isEnabled();
        secretField.setEnabled(enabled);
        // The bundle must hold a "combinedTexts" array of at least two strings. Index 0 is shown
        // while the field is editable, index 1 while it is disabled.
        secretField.setText(bundle.getStringArray("combinedTexts")[enabled ? 0 : 1]);
    }
}
