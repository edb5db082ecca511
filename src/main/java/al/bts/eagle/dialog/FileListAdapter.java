/*
 * Shows each file entry with the default one-line text layout, in italics when the entry's file is
 * null and in normal style otherwise.
 */
package al.bts.eagle.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FileListAdapter extends ArrayAdapter {

    final FileChooserDialog dialog;

    FileListAdapter(FileChooserDialog dialog, Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
        this.dialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The style is set on every bind because rows are reused, so an italic row that is reused
        // must be reset to normal.
        View view = super.getView(position, convertView, parent);
        ((TextView)view).setTypeface(null, ((FileEntry) dialog.fileAdapter.getItem(position)).file == null ? Typeface.ITALIC : Typeface.NORMAL);
        return view;
    }

}
