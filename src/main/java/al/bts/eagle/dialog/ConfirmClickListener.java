package al.bts.eagle.dialog;

import android.view.View;

import java.io.File;

class ConfirmClickListener implements View.OnClickListener {
    final FileChooserDialog dialog;

    ConfirmClickListener(final FileChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // With no current folder, nothing is returned and the dialog just closes through dismiss().
        if (dialog.currentFile != null) {
            File file;
            // type 2: the current folder itself is the result
            if (dialog.type == 2) {
                file = dialog.currentFile.file;
            }
            else {
                String name = dialog.filenameInput.getText().toString();
                if (name.isEmpty()) {
                    return;
                }
                file = new File(dialog.currentFile.file, name);
                // A typed name that is a folder opens that folder instead of returning it, and the
                // dialog stays open.
                if (file.isDirectory()) {
                    dialog.navigateTo(new FileEntry(dialog, file));
                    return;
                }
                // type 0 only accepts files that already exist
                if (dialog.type == 0 && !file.exists()) {
                    return;
                }
            }
            ((PathCallback)dialog.getActivity()).onPathSelected(file.getAbsolutePath());
        }
        // This runs after a selection and when no folder is open; only the early returns above
        // keep the dialog open.
        dialog.dismiss();
    }
}
