/*
 * Lets the user pick a path by browsing either a list of storage roots or the contents of one
 * directory. onCreateDialog finds the views, picks the starting directory from saved state or the
 * "path" argument, builds the adapter and the storage roots, and then fills the list. Clicks on
 * entries and on the back, new-folder and OK buttons are handled by separate listener classes that
 * reach back into this dialog's package-visible fields. The "type" argument picks the title; 0
 * hides the new-folder button and 2 hides the filename field.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class FileChooserDialog extends BaseFriendDialog {

    EditText filenameInput;
    /**
     * The directory being listed; null means the storage roots are listed instead.
     */
    FileEntry currentFile;
    int type;
    /**
     * Built once in onCreateDialog in insertion order, primary storage first; refreshFileList
     * shows these when currentFile is null.
     */
    HashSet storageRoots;
    ArrayAdapter fileAdapter = null;

    private View backButton;
    private View newDirButton;
    private TextView currentDirLabel;

    /**
     * Clears the filename field on every move so that a name picked in one directory does not stay
     * for the next, then relists.
     */
    void navigateTo(FileEntry file) {
        currentFile = file;
        filenameInput.setText("");
        refreshFileList();
    }

    /**
     * Needs onCreateDialog to have set the adapter, both buttons, the label and storageRoots
     * first, because each is used here without a null check.
     */
    private void refreshFileList() {
        fileAdapter.clear();
        if (currentFile != null) {
            try {
                if (currentFile.file.isDirectory()) {
                    // File.listFiles returns null for a directory it cannot read; the loop then
                    // throws, the catch leaves the list empty, and the placeholder entry below is
                    // added instead.
                    for (File subFile : currentFile.file.listFiles())
                        fileAdapter.add(new FileEntry(this, subFile));
                    fileAdapter.sort(new EntryComparator(this));
                }
            } catch (Exception ignored) {}
            if (fileAdapter.getCount() == 0)
                fileAdapter.add(new FileEntry(this, getActivity().getResources().getString(R.string.label_no_files)));

            // Inside a directory the user can go up or create a folder; on the root list both
            // buttons are disabled.
            backButton.setEnabled(true);
            newDirButton.setEnabled(true);
            currentDirLabel.setText(currentFile.file.getAbsolutePath());
        } else {
            for (Object root : storageRoots)
                fileAdapter.add(root);
            if (fileAdapter.getCount() == 0)
                fileAdapter.add(new FileEntry(this, getActivity().getResources().getString(R.string.label_cannot_access_primary_storage)));

            backButton.setEnabled(false);
            newDirButton.setEnabled(false);
            currentDirLabel.setText(R.string.label_storage_devices);
        }
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while the root list shows, so a recreated dialog then falls back to the
        // "path" argument.
        if (currentFile != null)
            outState.putString("path", currentFile.file.getAbsolutePath());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context themedContext = createThemedContext();
        View content = LayoutInflater.from(themedContext).inflate(R.layout.dialog_choose_file, null);

        currentDirLabel = (TextView) content.findViewById(R.id.label_current_dir);
        filenameInput = (EditText) content.findViewById(R.id.input_filename);
        backButton = content.findViewById(R.id.button_back);
        newDirButton = content.findViewById(R.id.button_new_dir);

        // get dialog arguments
        Bundle args = getArguments();
        // Both "type" and "path" are read from the arguments; "path" must be non-null because
        // isEmpty is called on it, and an empty path with no saved state leaves currentFile null,
        // so the roots are listed first.
        type = args.getInt("type");

        // create file to open
        if (savedInstanceState != null && savedInstanceState.getString("path") != null)
            currentFile = new FileEntry(this, new File(savedInstanceState.getString("path")));
        else if (!args.getString("path").isEmpty()) {
            File file = new File(args.getString("path"));
            // A path that is not an existing directory, such as "/x/notes.txt", opens its parent
            // "/x"; an existing directory opens itself.
            File dir = !file.isDirectory() ? file.getParentFile()
                    : ((!file.exists() && type != 2) ? file.getParentFile() : file);
            // A null parent (a bare name) or a missing directory leaves currentFile null, so the
            // roots are listed.
            if (dir != null && dir.exists()) {
                currentFile = new FileEntry(this, dir);
                // The != compares references, so it is true only when the parent was taken; then,
                // except in type 2, the file's name prefills the filename field.
                if (type != 2 && file != dir) {
                    filenameInput.setText(file.getName());
                }
            }
        }

        // The adapter must exist before refreshFileList runs at the end of this method; it wraps a
        // growable ArrayList so that clear and add work.
        fileAdapter = new FileListAdapter(this, themedContext,
                android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList());

        // list with current files and clicks on list items
        ListView fileList = (ListView) content.findViewById(android.R.id.list);
        fileList.setOnItemClickListener(new FileItemClickListener(this));
        fileList.setAdapter(fileAdapter);

        // collect the storage devices from the app-specific external directories
        File[] storageDirs = android.support.v4.content.ContextCompat.getExternalFilesDirs(themedContext, null);
        storageRoots = new LinkedHashSet(storageDirs.length);
        // getExternalFilesDirs gives one app-specific directory per storage device, with index 0
        // for primary storage. If that entry is null no roots are added, and the list shows the
        // cannot-access placeholder.
        if (storageDirs[0] != null) {
            FileEntry primaryStorage = new FileEntry(this, Environment.getExternalStorageDirectory().getAbsoluteFile(),
                    themedContext.getResources().getString(R.string.label_primary_storage));
            storageRoots.add(primaryStorage);
            // Length of the app-specific suffix below the storage root. If entry 0 is
            // "/root0/app/files" (16 chars) and primary is "/root0" (6), this is 10, so
            // "/sd1/app/files" (14) is cut to "/sd1".
            int subPathLength = storageDirs[0].getAbsolutePath().length() - primaryStorage.file.getAbsolutePath().length();
            for (int i = 1; i < storageDirs.length; i++) {
                if (storageDirs[i] != null) {
                    FileEntry secondaryStorage = new FileEntry(this, new File(storageDirs[i].getAbsolutePath().substring(0, storageDirs[i].getAbsolutePath().length() - subPathLength)),
                            String.format(themedContext.getResources().getString(R.string.label_secondary_storage), i));
                    storageRoots.add(secondaryStorage);
                }
            }
        }
        // Runs only after storageRoots is built, because a null currentFile lists those roots.
        refreshFileList();

        // click on up folder icon
        backButton.setOnClickListener(new ParentDirClickListener(this));

        // click on create new directory icon
        newDirButton.setOnClickListener(new CreateFolderListener(this, themedContext));

        // build dialog
        setCancelable(false);
        // Cancelable is off on both the fragment and the builder, so back presses and outside taps
        // do not close the dialog; the OK button gets a null listener here and its real handler in
        // onStart.
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext)
                .setInverseBackgroundForced(true)
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, null)
                .setNegativeButton(R.string.button_cancel, null);

        // Any other type leaves no title and both the filename field and the new-folder button
        // visible.
        switch (type) {
            case 0:
                builder.setTitle(R.string.title_file_open);
                newDirButton.setVisibility(View.GONE);
                break;
            case 1:
                builder.setTitle(R.string.title_file_save);
                break;
            case 2:
                builder.setTitle(R.string.title_dir_open);
                filenameInput.setVisibility(View.GONE); // hide filename field
                break;
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        // The AlertDialog buttons exist only once the dialog is shown, which super.onStart does,
        // so the listener is set after it; replacing the button's listener also stops OK from
        // dismissing the dialog by default.
        super.onStart();
        // handle clicks on the OK button ourselves
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(this));
    }

}
