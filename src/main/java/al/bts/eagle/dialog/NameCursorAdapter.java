package al.bts.eagle.dialog;

import al.bts.eagle.database.FriendsTable;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

/**
 * Cursor adapter for contact name cursor
 */
class NameCursorAdapter extends android.support.v4.widget.ResourceCursorAdapter {

    NameCursorAdapter(ContactDialogFragment fragment, Context context,
                      int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.fragment = fragment;
    }

    final ContactDialogFragment fragment;

    /**
     * Only the display name is bound. The layout given to the constructor must contain a TextView
     * with id android.R.id.text1, or the cast or setText fails.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // find fields to populate in inflated template
        TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        // extract properties from cursor
        String name = FriendsTable.instance.getDisplayName(cursor);
        // populate fields with extracted properties
        nameView.setText(name);
    }
}
