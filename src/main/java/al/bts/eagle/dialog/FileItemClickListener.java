/*
 * Handles taps in the file list: a directory entry is entered, and any other entry with a file
 * puts its name into the filename field.
 */
package al.bts.eagle.dialog;

import android.view.View;
import android.widget.AdapterView;

class FileItemClickListener implements AdapterView.OnItemClickListener {

    final FileChooserDialog dialog;

    FileItemClickListener(FileChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // if an entry has been clicked, select it
        FileEntry entry = (FileEntry) dialog.fileAdapter.getItem(position);
        // Entries whose file is null are ignored.
        if (entry.file != null) {
            if (entry.file.isDirectory())
                dialog.navigateTo(entry);
            else
                dialog.filenameInput.setText(entry.name);
        }
    }

}
