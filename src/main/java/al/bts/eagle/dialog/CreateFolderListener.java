/*
 * Creates a folder inside the file chooser's current folder, named by the dialog's filename input,
 * and then opens it. If the folder already exists or mkdir() fails, a toast names the folder
 * instead.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.io.File;

class CreateFolderListener implements View.OnClickListener {
    final FileChooserDialog dialog;
    final Context context;

    CreateFolderListener(final FileChooserDialog dialog, final Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        String newDirName = dialog.filenameInput.getText().toString();
        File newDir = new File(dialog.currentFile.file, newDirName);
        // mkdir() is not called when the name already exists. A false return from mkdir() is
        // reported the same way as an existing name.
        if (newDir.exists() || !newDir.mkdir()) {
            Toast.makeText(context, String.format(dialog.getResources().getString(R.string.toast_file_not_created), newDirName), Toast.LENGTH_SHORT).show();
        }
        else {
            dialog.navigateTo(new FileEntry(dialog, newDir));
        }
    }
}
