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
        // The roots are matched by their file, since FileEntry has no equals(). At a storage root,
        // or where getParentFile() returns null, the dialog navigates to null.
        boolean atRoot = false;
        for (Object root : dialog.storageRoots)
            atRoot |= ((FileEntry) root).file.equals(dialog.currentFile.file);
        if (atRoot) {
            dialog.navigateTo(null);
        }
        else {
            File parent = dialog.currentFile.file.getParentFile();
            dialog.navigateTo(parent != null ? new FileEntry(dialog, parent) : null);
        }
    }
}
