/*
 * Binds one message-status row per room member. The name and user id columns are copied as text,
 * and the status column becomes a label with a trailing icon.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

class MessageStatusAdapter extends android.support.v4.widget.ResourceCursorAdapter {

    final RoomDialogFragment dialog;
    /**
     * Paired by index with toViews: cursor column 4 goes to givenName, 2 to userId and 5 to
     * status.
     */
    private final int[] fromColumns = new int[] { 4, 2, 5 };
    private final int[] toViews = new int[] { R.id.givenName, R.id.userId, R.id.status };

    MessageStatusAdapter(RoomDialogFragment dialog, Context context, int layout, Cursor cursor, int flags) {
        super(context, layout, cursor, flags);
        this.dialog = dialog;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < toViews.length; i++) {
            TextView column = (TextView) view.findViewById(toViews[i]);
            switch (toViews[i]) {
                case R.id.status:
                    // A value of 2 shows delivered with its icon, -1 shows won't-deliver with its
                    // icon, and 0 shows not-delivered with no icon; any other value leaves the
                    // view as it was.
                    switch (cursor.getInt(fromColumns[i])) {
                        case 2:
                            column.setText(R.string.label_message_delivered);
                            column.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_message_delivered_to_receiver, 0);
                            break;
                        case -1:
                            column.setText(R.string.label_message_wont_deliver);
                            column.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_message_wont_deliver, 0);
                            break;
                        case 0:
                            column.setText(R.string.label_message_not_delivered);
                            // Row views are reused, so a view that last showed an icon keeps it
                            // unless the drawables are cleared here.
                            column.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    break;
                default:
                    // The other views get the raw column text by the paired index.
                    column.setText(cursor.getString(fromColumns[i]));
            }
        }
    }

}
