package al.bts.eagle.dialog;

import app.eagle.R;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.TextView;

class GroupSpinnerAdapter extends SimpleCursorAdapter {
    final ContactDialogFragment dialog;

    GroupSpinnerAdapter(final ContactDialogFragment dialog, final Context context, final int layout, final Cursor cursor, final String[] from, final int[] to, final int flags) {
        super(context, layout, cursor, from, to, flags);
        this.dialog = dialog;
    }

    @Override
    public void setViewText(TextView v, String text) {
        // Empty group names show the default-group label only while isAdded(). All other names,
        // including the "new group" row, show as stored.
        v.setText(((text.isEmpty()) && (dialog.isAdded())) ? dialog.getResources().getText(R.string.label_default_group) : text);
    }
}
