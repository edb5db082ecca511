/*
 * Reacts to message, delivery and close-chat broadcasts for the open chat. A matching close
 * request finishes the activity. Other matching broadcasts, if ordered, are aborted, play a sound
 * and may handle a poke, then the row is reloaded and the list requeried. A close request for
 * another conversation only recounts room members when a room is open.
 */
package app.eagle;

import al.bts.eagle.database.RoomMemberTable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

class MessageReceiver extends BroadcastReceiver {
	final ChatFragment fragment;

	MessageReceiver (final ChatFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		if (intent.getLongExtra ("id", 0) == fragment.conversation.getId ()) {
			if ("al.bts.eagle.close_chat".equals (intent.getAction ())) {
				fragment.getActivity().finish ();
			} else {
				// Aborting keeps lower-priority receivers, registered with less than the
				// fragment's priority 1, from also handling a message already shown here.
				if (this.isOrderedBroadcast ()) {
					this.abortBroadcast ();
					fragment.session.playInAppSound ();
					if (intent.getBooleanExtra ("poke", false)) {
						// A poke resets attentionR to 0 and saves it before the reload below.
						fragment.conversation.setAttentionR (0);
						fragment.conversation.save (fragment.session.database);
						Toast.makeText (fragment.getActivity(), R.string.toast_poked, Toast.LENGTH_SHORT).show ();
					}
				}
				fragment.conversation.loadById (fragment.session.database);
				fragment.onQueryChanged ();
			}
		} else {
			if ("al.bts.eagle.close_chat".equals (intent.getAction ()) && fragment.inRoom) {
				fragment.roomMemberCount = RoomMemberTable.INSTANCE.countByFriend (fragment.session.database, fragment.conversation.getId ());
			}
		}

	}
}
