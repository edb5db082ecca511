/*
 * Binds cursor rows of messages into chat bubbles for the owning ChatFragment. newView sizes text
 * from the session font size and makes a tap on the content toggle row selection. bindView picks
 * the shown text (a search match or the stored content) and checks whether the row continues the
 * previous row's bubble. It then sets background, padding and gravity by message type, starts
 * SeenMarker timers for unseen incoming messages, and fills the time line with a delivery icon. It
 * reads shared fragment state throughout: listView checks, searchMatches, seenMessages, inRoom and
 * roomMemberCount. Type 1 rows go on the left and all other types on the right.
 */
package app.eagle;

import al.bts.eagle.database.MessagesTable;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

class MessageAdapter extends android.support.v4.widget.ResourceCursorAdapter {
    private final View.OnClickListener clickListener;
    final ChatFragment owner;
    private final int checkedColor;
    private final int padding;
    private final int[] messageViewIds;
    private final int widePadding;

    MessageAdapter(ChatFragment owner, Context context, @SuppressWarnings("SameParameterValue") int layout,
            Cursor cursor, @SuppressWarnings("SameParameterValue") int flags) {
        super(context, layout, cursor, flags);
        this.owner = owner;
        clickListener = new ItemClickListener(this);
        // The density is truncated to an int before multiplying, so density 1.5 gives 1 * 5 = 5 px
        // and density 2.0 gives 10 px.
        padding = (int) (1 * owner.getResources().getDisplayMetrics().density) * 5;
        // Eight times the base padding, for example 40 px at 5 px. It keeps the bubble away from
        // the far edge.
        widePadding = padding * 8;
        checkedColor = owner.getResources().getColor(R.color.chatCheckedColor);
        // bindView walks only these two views; the sender label is handled inside the content
        // case.
        messageViewIds = new int[]{R.id.content, R.id.time};

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        ((TextView) v.findViewById(R.id.content)).setTextSize(owner.session.fontSize);
        // Sender and time only take the session size when it is below 16, so at larger sizes they
        // keep the layout's own size.
        if (owner.session.fontSize < 16) {
            ((TextView) v.findViewById(R.id.sender)).setTextSize(owner.session.fontSize);
            ((TextView) v.findViewById(R.id.time)).setTextSize(owner.session.fontSize);
        }
        // The tap goes to ItemClickListener, which flips this row's checked state; the long-click
        // listener is cleared.
        v.findViewById(R.id.content).setOnClickListener(clickListener);
        v.findViewById(R.id.content).setOnLongClickListener(null);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor record) {
        // A recycled view may still carry a pending SeenMarker for another message. Cancelling it
        // stops that message from being marked seen while the view shows a different one.
        SeenMarker marker = (SeenMarker) v.getTag();
        if (marker != null && marker.id != MessagesTable.INSTANCE.readId(record)) {
            marker.cancel();
        }
        int type = MessagesTable.INSTANCE.getType(record);
        String content = MessagesTable.INSTANCE.getContent(record);
        // The background is recomputed on every bind because recycled views keep whatever colour
        // they had last.
        v.setBackgroundColor(owner.listView.isItemChecked(record.getPosition()) ? checkedColor : Color.TRANSPARENT);
        for (final int id : messageViewIds) {
            TextView txt = (TextView) v.findViewById(id);
            if (txt != null) {
                switch (id) {
                    case R.id.content:
                        LinearLayout layout = (LinearLayout) txt.getParent();
                        if (owner.searchMatches != null) {
                            // searchMatches is keyed by cursor position; a missing entry falls
                            // back to the plain content.
                            CharSequence text = (CharSequence) owner.searchMatches.get(record.getPosition());
                            txt.setText(text != null ? text : content);
                        } else {
                            txt.setText(content);
                        }
                        String userId = MessagesTable.INSTANCE.getSenderUserId(record);
                        // Same sender as the previous message: use the continuation bubble
                        boolean coalesce = false;
                        // Row 0 has no predecessor, so it always starts a new bubble.
                        if (record.getPosition() > 0) {
                            // Steps back one row to compare, and moveToNext restores the position
                            // so later reads in this call (display name, times, status) use the
                            // current row. Coalescing needs the same type, and then any of: type
                            // 0, not in a room, or the same sender. For example, in a room two
                            // type 1 rows from different users do not coalesce; outside a room
                            // they do.
                            record.moveToPrevious();
                            coalesce = MessagesTable.INSTANCE.getType(record) == type &&
                                    (type == 0 || !owner.inRoom ||
                                            userId.equals(MessagesTable.INSTANCE.getSenderUserId(record)));
                            record.moveToNext();
                        }
                        if (owner.inRoom) {
                            TextView senderText = (TextView) v.findViewById(R.id.sender);
                            // The "name:" label shows only in rooms, on the first row of a run of
                            // non-type-0 messages.
                            if (!coalesce && type != 0) {
                                senderText.setVisibility(View.VISIBLE);
                                senderText.setText(String.format("%s:", MessagesTable.INSTANCE.getDisplayName(record)));
                            } else {
                                senderText.setVisibility(View.GONE);
                            }
                        }
                        // seenMessages caches each incoming message's state. If there is no entry
                        // and the status is 0, it records false and starts a marker. If there is
                        // no entry and the status is anything else, seen stays null and the
                        // neutral drawable is used. If the entry is false and no marker is pending
                        // on this view, for example after a recycle cancelled it, a new marker
                        // starts.
                        if (type == 1) {
                            long messageId = MessagesTable.INSTANCE.readId(record);
                            Boolean seen = (Boolean) owner.seenMessages.get(messageId);
                            if (seen == null) {
                                if (MessagesTable.INSTANCE.getStatus(record) == 0) {
                                    seen = false;
                                    owner.seenMessages.put(messageId, false);
                                    new SeenMarker(owner, messageId, v);
                                }
                            } else if (!seen && v.getTag() == null) {
                                new SeenMarker(owner, messageId, v);
                            }
                            if (coalesce) {
                                // A null seen value picks the plain drawable, true the seen one
                                // and false the new one; continuation rows use the _extra
                                // variants.
                                layout.setBackgroundResource(seen == null ?
                                        R.drawable.background_message_others_extra :
                                        (seen ? R.drawable.background_message_others_seen_extra :
                                                R.drawable.background_message_others_new_extra));
                                // Continuation rows drop the top padding so they sit against the
                                // previous bubble. The wide right padding keeps incoming bubbles
                                // on the left.
                                v.setPadding(padding, 0, widePadding, 0);
                            } else {
                                layout.setBackgroundResource(seen == null ?
                                        R.drawable.background_message_others :
                                        (seen ? R.drawable.background_message_others_seen :
                                                R.drawable.background_message_others_new));
                                v.setPadding(padding, padding, widePadding, 0);
                            }
                            layout.setGravity(Gravity.LEFT);
                            ((LinearLayout) v).setGravity(Gravity.LEFT);
                        } else {
                            // Mirror of the incoming layout: the wide padding goes on the left so
                            // the bubble sits right.
                            if (coalesce) {
                                layout.setBackgroundResource(R.drawable.background_message_you_extra);
                                v.setPadding(widePadding, 0, padding, 0);
                            } else {
                                layout.setBackgroundResource(R.drawable.background_message_you);
                                v.setPadding(widePadding, padding, padding, 0);
                            }
                            layout.setGravity(Gravity.RIGHT);
                            ((LinearLayout) v).setGravity(Gravity.RIGHT);
                        }
                        break;
                    case R.id.time:
                        if (type == 1) {
                            // Incoming rows show the received time, plus a won't-deliver icon when
                            // the content is null.
                            txt.setText(ChatFragment.formatTimestamp(MessagesTable.INSTANCE.getReceivedTime(record)));
                            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, content == null ?
                                    R.drawable.icon_message_wont_deliver : 0, 0);
                        } else {
                            CharSequence text = ChatFragment.formatTimestamp(MessagesTable.INSTANCE.getMyTime(record));
                            // Counts room members not yet covered by this row's room count. For
                            // example, 5 members and a count of 3 gives 2, so the time reads "…,
                            // #2". Outside rooms delta is 0 and nothing is appended.
                            int delta = owner.inRoom ? owner.roomMemberCount -
                                    MessagesTable.INSTANCE.getRoomCount(record) : 0;
                            if (owner.inRoom && delta > 0) {
                                text = text + ", #" + delta;
                            }
                            txt.setText(text);
                            // Maps the status to an icon: -1 is won't deliver, 2 is delivered to
                            // receiver, 3 is read, and any unlisted value shows no icon.
                            switch (MessagesTable.INSTANCE.getStatus(record)) {
                                case -1:
                                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                            R.drawable.icon_message_wont_deliver, 0);
                                    break;
                                case 1:
                                    // Status 1 counts as delivered to the receiver once no room
                                    // members remain (delta at most 0); otherwise it shows
                                    // delivered to the server.
                                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                            owner.inRoom && delta <= 0 ?
                                                    R.drawable.icon_message_delivered_to_receiver :
                                                    R.drawable.icon_message_delivered_to_server, 0
                                    );
                                    break;
                                case 2:
                                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                            R.drawable.icon_message_delivered_to_receiver, 0);
                                    break;
                                case 3:
                                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                            R.drawable.icon_message_read_by_receiver, 0);
                                    break;
                                default:
                                    txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }
}
