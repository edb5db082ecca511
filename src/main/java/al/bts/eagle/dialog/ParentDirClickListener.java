package al.bts.eagle.dialog;

import android.view.View;

import java.io.File;

class ParentDirClickListener implements View.OnClickListener {
    final FileChooserDialog dialog;

    ParentDirClickListener(final FileChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // contains() matches by identity, since FileEntry has no equals(). At a storage root, or
        // where getParentFile() returns null, the dialog navigates to null.
        if (dialog.storageRoots.contains(dialog.currentFile)) {
            dialog.navigateTo(null);
        }
        else {
            File parent = dialog.currentFile.file.getParentFile();
            dialog.navigateTo(parent != null ? new FileEntry(dialog, parent) : null);
        }
    }
}
