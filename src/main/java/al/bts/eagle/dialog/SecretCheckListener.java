/*
 * Shows the secret field and its label while the check box is checked, and hides both otherwise.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

class SecretCheckListener implements CompoundButton.OnCheckedChangeListener {

    SecretCheckListener(ContactDialogFragment fragment) {
        this.fragment = fragment;
    }

    final ContactDialogFragment fragment;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EditText secretView = (EditText) fragment.view.findViewById(R.id.input_secret);
        secretView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // Every toggle clears the text, so a secret typed before unchecking is gone on re-check.
        // The click listener rejects an empty secret only while the box is checked.
        secretView.setText("");
        View secretLabel = fragment.view.findViewById(R.id.label_secret);
        secretLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
