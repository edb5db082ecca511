/*
 * Pairs a file with the label the chooser shows, adding a trailing slash to folder names. The
 * name-only constructor makes an entry with no file.
 */
package al.bts.eagle.dialog;

import java.io.File;

class FileEntry {
    final File     file;
    final String   name;
    final FileChooserDialog dialog;

    FileEntry(final FileChooserDialog dialog, final File file) {
        this(dialog, file, file.getName());
    }

    FileEntry(final FileChooserDialog dialog, final File file, final String name) {
        this.dialog = dialog;
        this.file = file;
        // The slash is added once, when the entry is built, so toString() and EntryComparator both
        // see "name/" for folders.
        this.name = (file.isDirectory()) ? name + "/" : name;
    }

    FileEntry(final FileChooserDialog dialog, final String name) {
        this.dialog = dialog;
        this.file = null;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
