/*
 * Orders file chooser entries with folders before files, and by case-insensitive name within each
 * kind.
 */
package al.bts.eagle.dialog;

import java.util.Comparator;

class EntryComparator implements Comparator {
    final FileChooserDialog dialog;

    EntryComparator(final FileChooserDialog dialog) {
        this.dialog = dialog;
    }

    public int compareEntries(FileEntry e1, FileEntry e2) {
        if (e1.file.isDirectory()) {
            if (e2.file.isDirectory()) {
                // Example: "b/", "A.txt" and "a/" sort as "a/", "b/", "A.txt".
                return e1.name.compareToIgnoreCase(e2.name);
            }
            return -1;
        }
        if (e2.file.isDirectory()) {
            return 1;
        }
        return e1.name.compareToIgnoreCase(e2.name);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareEntries((FileEntry) o1, (FileEntry) o2);
    }
}
