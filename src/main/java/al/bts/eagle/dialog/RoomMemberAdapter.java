/*
 * Fills each room member row from fixed cursor column indexes: column 4 goes to the name and
 * column 2 to the user id as text, and for own rooms the status view gets a label from
 * RoomMemberTable.getStatus.
 */
package al.bts.eagle.dialog;

import app.eagle.R;
import al.bts.eagle.database.RoomMemberTable;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

/**
 * Binds room member rows. The shown columns are fixed at construction from owner.isOwnRoom, so a
 * later change of isOwnRoom has no effect here.
 */
class RoomMemberAdapter extends android.support.v4.widget.ResourceCursorAdapter {

    final RoomDialogFragment owner;
    private final int[] fromColumns;
    private final int[] toViews;

    RoomMemberAdapter(RoomDialogFragment owner, Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.owner = owner;
        // the status column is only shown for an own room
        fromColumns = owner.isOwnRoom
                ? new int[] { 4, 2, 3 }
                : new int[] { 4, 2 };
        // toViews and fromColumns must stay paired by index and equal in length, since bindView
        // walks toViews and indexes fromColumns with the same i.
        toViews = owner.isOwnRoom
                ? new int[] { R.id.givenName, R.id.userId, R.id.status }
                : new int[] { R.id.givenName, R.id.userId };
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < toViews.length; i++) {
            TextView column = (TextView) view.findViewById(toViews[i]);
            switch (toViews[i]) {
                case R.id.status:
                    // The status label comes from RoomMemberTable.getStatus, not from fromColumns,
                    // so the 3 there is never read; 1 is sent, 2 joined, 0 not sent and -1 will be
                    // deleted, and other values leave the text unchanged.
                    switch (RoomMemberTable.INSTANCE.getStatus(cursor)) {
                        case 1: column.setText(R.string.label_room_member_invitation_sent); break;
                        case 2: column.setText(R.string.label_room_member_joined); break;
                        case 0: column.setText(R.string.label_room_member_invitation_not_sent); break;
                        case -1: column.setText(R.string.label_room_member_will_be_deleted); break;
                    }
                    break;
                default:
                    // The name and user id views get the raw column text.
                    column.setText(cursor.getString(fromColumns[i]));
            }
        }
    }

}
