/*
 * Handles taps on contact rows in the expandable list. It loads the tapped friend's row by id and
 * then either opens a chat or shows a toast explaining why it can't. In select mode it instead
 * toggles the id in the fragment's shared selectedIds set and updates the row's checkbox. In
 * forward mode, rows with attentionR 1 or 2, or with a status other than 2, still take the
 * non-select path, so they can't be selected; ContactTreeAdapter applies the same test to hide
 * their checkbox.
 */
package app.eagle;

import al.bts.eagle.database.FriendsTable;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Toast;

class ContactChildClickListener implements ExpandableListView.OnChildClickListener {

    final UserListFragment fragment;

    ContactChildClickListener(UserListFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long
            id) {

        // The row id handed over by the list is used as the friend's key; this cursor is closed on
        // every path at the end, since nothing returns early.
        Cursor friendCursor = FriendsTable.instance.queryById(this.fragment.session.database, id);

        friendCursor.moveToNext();

        int attentionR = FriendsTable.instance.getAttentionR(friendCursor);

        if (!this.fragment.selectMode
                || (this.fragment.forwardMode && (attentionR == 1 || attentionR == 2
                || FriendsTable.instance.getStatus(friendCursor) != 2))) {

            // attentionR 1 or 2 blocks the chat with the pending-request toast; any other value,
            // including 3, falls through to the status check.
            switch (attentionR) {

                case 1:
                case 2:

                    Toast.makeText(this.fragment.getActivity(), R.string.toast_pending_request,
                            Toast.LENGTH_SHORT).show();

                    break;

                default:

                    int status = FriendsTable.instance.getStatus(friendCursor);

                    // Only status 2 opens a chat. Otherwise the toast depends on isRoom and
                    // status.
                    if (status == 2) {

                        this.fragment.openChat(id);

                    } else {

                        // For example, a room with status 1 gets the uncreated-room toast, a room
                        // with status 0 gets the unverified-room toast, and a non-room gets the
                        // unverified-friend toast.
                        Toast.makeText(this.fragment.getActivity(),
                                FriendsTable.instance.isRoom(friendCursor)
                                        ? status == 1
                                        ? R.string.toast_uncreated_room
                                        : R.string.toast_unverified_room
                                        : R.string.toast_unverified_friend,
                                Toast.LENGTH_SHORT).show();
                    }
            }

        } else {

            CheckBox cb = (CheckBox) v.findViewById(R.id.checkForMM);

            // remove returns false when the id wasn't selected, so this tap adds it; true means
            // this tap deselected it.
            if (!this.fragment.selectedIds.remove(id)) {

                // The selection is capped at 50 ids; a 51st tap shows a toast and leaves the
                // checkbox unchecked.
                if (this.fragment.selectedIds.size() < 50) {

                    this.fragment.selectedIds.add(id);

                    cb.setChecked(true);

                } else {

                    Toast.makeText(this.fragment.getActivity(), R.string.toast_room_too_many_checked_contact,
                            Toast.LENGTH_SHORT).show();
                }

            } else {

                cb.setChecked(false);
            }
        }

        friendCursor.close();

        // Returning true marks the click as handled by this listener.
        return true;
    }
}
