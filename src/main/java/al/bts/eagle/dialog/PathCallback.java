/*
 * Callback the hosting activity implements to receive the absolute path chosen in the file
 * chooser.
 */
package al.bts.eagle.dialog;

public interface PathCallback {
    void onPathSelected(String path);
}
