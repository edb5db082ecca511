/*
 * Passes a dialog button click to the fragment's onCancel with the same dialog, so that button
 * acts just like cancelling the dialog.
 */
package al.bts.eagle.dialog;

import android.content.DialogInterface;

/**
 * Listener for pressing cancel button
 */
class CancelClickListener implements DialogInterface.OnClickListener {

    final ContactDialogFragment fragment;

    CancelClickListener(ContactDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onCancel(dialog);
    }
}
