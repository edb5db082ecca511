/*
 * Binds rows of a friends cursor into list items for ActiveChatsFragment: a select-mode checkbox,
 * the display name, the group name, an icon chosen by attentionR and a status badge. The three
 * icons are decoded once in the constructor and reused for every row. bindView walks childViewIds
 * and dispatches on each view id, so an id added to that array also needs a matching case in the
 * switch.
 */
package app.eagle;

import al.bts.eagle.database.FriendsTable;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ContactCursorAdapter extends android.support.v4.widget.ResourceCursorAdapter {

    /**
     * Supplies resources, selectMode and selectedIds, which are read afresh on every bind.
     */
    final ActiveChatsFragment owner;

    final Bitmap newRequestIcon;
    final Bitmap pendingRequestIcon;
    final Bitmap attentionIcon;

    private final int[] childViewIds;

    ContactCursorAdapter(ActiveChatsFragment owner, Context context, int layout,
                         Cursor friendCursor, int flags) {

        super(context, layout, friendCursor, flags);

        this.owner = owner;

        this.newRequestIcon = BitmapFactory.decodeResource(this.owner.getResources(),
                R.drawable.icon_new_request);
        this.pendingRequestIcon = BitmapFactory.decodeResource(this.owner.getResources(),
                R.drawable.icon_pending_request);
        this.attentionIcon = BitmapFactory.decodeResource(this.owner.getResources(),
                R.drawable.icon_attention);

        // Only ids listed here are bound; each is handled on its own, so their order doesn't
        // matter.
        this.childViewIds = new int[]{R.id.givenName, R.id.attentionR, R.id.attentionC, R.id.groupName};
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkForMM);
        // Rows are recycled, so the checked state is reset from selectedIds on each bind instead
        // of kept in the view.
        if (this.owner.selectMode) {
            checkBox.setChecked(this.owner.selectedIds.contains(FriendsTable.instance.readId(cursor)));
            checkBox.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout doesn't
            // shift when select mode changes.
            checkBox.setVisibility(View.INVISIBLE);
        }

        for (int id : this.childViewIds) {

            View v = view.findViewById(id);

            switch (id) {

                case R.id.givenName:

                    ((TextView) v).setText(FriendsTable.instance.getDisplayName(cursor));

                    break;

                case R.id.groupName:

                    // Column 12 of queryActive is the group name; an empty or missing one (no
                    // group row) falls back to the default-group label.
                    String groupName = FriendsTable.instance.getGroupName(cursor);
                    ((TextView) v).setText(
                            groupName == null || groupName.isEmpty()
                                    ? owner.getResources().getText(R.string.label_default_group)
                                    : groupName);

                    break;

                case R.id.attentionR:

                    // 0 hides the icon, 1 shows the pending icon, 2 the new-request icon and 3 the
                    // attention icon; any other value leaves the view's image and visibility as
                    // they were.
                    switch (FriendsTable.instance.getAttentionR(cursor)) {

                        case 0:

                            v.setVisibility(View.GONE);

                            break;

                        case 1:

                            ((ImageView) v).setImageBitmap(this.pendingRequestIcon);

                            v.setVisibility(View.VISIBLE);

                            break;

                        case 2:

                            ((ImageView) v).setImageBitmap(this.newRequestIcon);

                            v.setVisibility(View.VISIBLE);

                            break;

                        case 3:

                            ((ImageView) v).setImageBitmap(this.attentionIcon);

                            v.setVisibility(View.VISIBLE);

                            break;
                    }

                    break;

                case R.id.attentionC:

                    // Status 0 and 1 show a blank badge in their own colour; status 2 shows the
                    // attentionC count. For example, a count of 4 shows "4" on shape_badge, while
                    // 0 hides the badge. Other statuses leave the view unchanged.
                    switch (FriendsTable.instance.getStatus(cursor)) {

                        case 0:

                            ((TextView) v).setText(" ");
                            v.setBackgroundResource(R.drawable.shape_badge_status0);
                            v.setVisibility(View.VISIBLE);

                            break;

                        case 1:

                            ((TextView) v).setText(" ");
                            v.setBackgroundResource(R.drawable.shape_badge_status1);
                            v.setVisibility(View.VISIBLE);

                            break;

                        case 2:

                            if (FriendsTable.instance.getAttentionC(cursor) > 0) {

                                ((TextView) v).setText(
                                        String.valueOf(FriendsTable.instance.getAttentionC(cursor)));
                                v.setBackgroundResource(R.drawable.shape_badge);
                                v.setVisibility(View.VISIBLE);
                            } else {
                                v.setVisibility(View.GONE);
                            }

                            break;
                    }

                    break;
            }
        }
    }
}
