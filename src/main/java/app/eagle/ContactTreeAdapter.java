/*
 * Feeds UserListFragment's expandable list. Groups come from the cursor passed in, and
 * getChildrenCursor queries each group's friends by group id. With a non-empty search query, the
 * friend rows are copied into a HighlightCursor whose span arrays hold the user id and given name
 * with every pattern match painted yellow; bindChildView then reads those spans by row position
 * instead of the plain columns. Forward mode drops the attention views from both bindings and uses
 * a different child query. Selection lives in the fragment's selectedIds, which
 * ContactChildClickListener also updates.
 */
package app.eagle;

import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.GroupsTable;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

import java.util.regex.Matcher;

class ContactTreeAdapter extends ResourceCursorTreeAdapter {

    final UserListFragment fragment;

    final Bitmap newRequestIcon;
    final Bitmap pendingRequestIcon;
    final Bitmap attentionIcon;

    private final int[] groupViewIds;
    private final int[] childViewIds;

    ContactTreeAdapter(UserListFragment fragment, Context context, Cursor groups,
                       int groupLayout, int childLayout) {
        super(context, groups, groupLayout, childLayout);

        this.fragment = fragment;

        this.newRequestIcon = BitmapFactory.decodeResource(this.fragment.getResources(),
                R.drawable.icon_new_request);
        this.pendingRequestIcon = BitmapFactory.decodeResource(this.fragment.getResources(),
                R.drawable.icon_pending_request);
        this.attentionIcon = BitmapFactory.decodeResource(this.fragment.getResources(),
                R.drawable.icon_attention);

        // forwardMode is read only once here, so changing it later doesn't change which views get
        // bound.
        this.groupViewIds = !this.fragment.forwardMode
                ? new int[]{R.id.name, R.id.attention} : new int[]{R.id.name};
        this.childViewIds = !this.fragment.forwardMode
                ? new int[]{R.id.userId, R.id.givenName, R.id.attentionR, R.id.attentionC}
                : new int[]{R.id.userId, R.id.givenName};

    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkForMM);
        // Same test that ContactChildClickListener uses: rows a tap wouldn't select get no visible
        // checkbox.
        if (!this.fragment.selectMode
                || (this.fragment.forwardMode
                && (FriendsTable.instance.getAttentionR(cursor) == 1
                || FriendsTable.instance.getAttentionR(cursor) == 2
                || FriendsTable.instance.getStatus(cursor) != 2))) {
            checkBox.setVisibility(View.INVISIBLE);
        } else {
            checkBox.setChecked(this.fragment.selectedIds.contains(FriendsTable.instance.readId(cursor)));
            checkBox.setVisibility(View.VISIBLE);
        }

        for (int id : this.childViewIds) {
            View v = view.findViewById(id);

            // Ids absent from the inflated layout are skipped, so a layout without the attention
            // views still binds.
            if (v == null) continue;

            switch (id) {

                case R.id.userId:

                    ((TextView) v).setText(this.fragment.searchQuery != null
                            && !this.fragment.searchQuery.isEmpty()
                            ? ((HighlightCursor) cursor).userIdSpans[cursor.getPosition()]
                            : FriendsTable.instance.getUserId(cursor));

                    break;

                case R.id.givenName:

                    ((TextView) v).setText(this.fragment.searchQuery != null
                            && !this.fragment.searchQuery.isEmpty()
                            ? ((HighlightCursor) cursor).givenNameSpans[cursor.getPosition()]
                            : FriendsTable.instance.getGivenName(cursor));

                    break;

                case R.id.attentionR:

                    // Same icon and badge mapping as ContactCursorAdapter: 0 hides, 1 pending, 2
                    // new request, 3 attention.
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

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

        for (int id : this.groupViewIds) {
            View v = view.findViewById(id);

            if (v == null) continue;

            switch (id) {

                case R.id.name:

                    // An empty group name is shown as the default-group label.
                    String name = GroupsTable.instance.getName(cursor);
                    ((TextView) v).setText(
                            name.isEmpty()
                                    ? this.fragment.getResources().getText(R.string.label_default_group)
                                    : name);

                    break;

                case R.id.attention:

                    // Flag 1 shows the group's attention marker; INVISIBLE keeps its space in the
                    // row.
                    v.setVisibility(GroupsTable.instance.getFlag(cursor) == 1
                            ? View.VISIBLE : View.INVISIBLE);

                    break;
            }
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {

        Cursor result;

        // A null query means no search and uses the plain group queries. An empty but non-null
        // query still uses searchByGroupId but returns its cursor unwrapped, without highlighting.
        if (this.fragment.searchQuery != null) {

            result = FriendsTable.instance.searchByGroupId(this.fragment.session.database,
                    GroupsTable.instance.readId(groupCursor),
                    this.fragment.searchQuery, this.fragment.searchPattern);

            if (!this.fragment.searchQuery.isEmpty()) {

                HighlightCursor highlightCursor = new HighlightCursor(result);

                while (result.moveToNext()) {

                    MatrixCursor.RowBuilder builder = highlightCursor.newRow();

                    // Every column is copied into the matrix row, and columns 1 and 3 are also
                    // highlighted; the row therefore keeps the plain text while the spans go into
                    // the arrays.
                    for (int i = 0; i < FriendsTable.instance.columns.length; ++i) {

                        if (i != 3 && i != 1) {

                            builder.add(FriendsTable.instance.readValue(result, i));

                            continue;
                        }

                        // readValue returns an Object; columns 1 and 3 are read here as strings.
                        String text = (String) FriendsTable.instance.readValue(result, i);

                        Spannable spannable = new SpannableString(text);

                        Matcher m = this.fragment.searchPattern.matcher(text);

                        // find followed by the do-while marks each non-overlapping match. For
                        // example, the pattern "n" against "Anna" spans indices 1 to 2 and 2 to 3.
                        if (m.find()) {

                            do {
                                spannable.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                        m.start(), m.end(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } while (m.find());
                        }

                        // Column 1 feeds userIdSpans, shown in userId. Column 3 feeds
                        // givenNameSpans, shown in givenName.
                        if (i == 1) {

                            // Rows are added in the same order the source is walked from its
                            // start, so the source position equals the new row's index in the span
                            // arrays.
                            highlightCursor.userIdSpans[result.getPosition()] = spannable;

                        } else {

                            highlightCursor.givenNameSpans[result.getPosition()] = spannable;
                        }

                        builder.add(text);
                    }
                }

                // The source cursor can be closed because its values and spans now live in the
                // HighlightCursor.
                result.close();

                result = highlightCursor;
            }

        } else {

            // Outside forward mode the ordered query is used; forward mode uses queryByGroupId.
            result = !this.fragment.forwardMode
                    ? FriendsTable.instance.queryByGroupOrdered(this.fragment.session.database,
                    GroupsTable.instance.readId(groupCursor))
                    : FriendsTable.instance.queryByGroupId(this.fragment.session.database,
                    GroupsTable.instance.readId(groupCursor));
        }

        return result;
    }
}
