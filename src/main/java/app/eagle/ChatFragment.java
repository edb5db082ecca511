/*
 * Shows one conversation with a friend or room as a list of stored messages, and handles sending,
 * searching, selecting, deleting, copying and forwarding them. The conversation row is loaded on
 * the first session resume, which builds the adapter and runs the first query. Later resumes,
 * received broadcasts, sends and deletes all call onQueryChanged to swap in a fresh cursor. During
 * a search, that cursor is an in-memory copy, and searchMatches maps list positions to highlighted
 * text for the match navigation listeners. Pausing saves the unsent draft, recomputes the
 * attention count and unregisters the broadcast receiver that resuming registered.
 */
package app.eagle;

import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.MessageRow;
import al.bts.eagle.database.MessagesTable;
import al.bts.eagle.database.RoomMemberTable;
import al.bts.eagle.database.RowNotFoundException;
import al.bts.eagle.dialog.RoomDialogFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * The shared DateFormat instances are only touched through the static formatTimestamp, so they are
 * meant for use on one thread.
 */
public class ChatFragment extends SearchableFragment {
	@SuppressLint ("SimpleDateFormat")
	private static final DateFormat timeFormat = new SimpleDateFormat ("HH:mm");
	@SuppressLint ("SimpleDateFormat")
	private static final DateFormat monthDayTimeFormat = new SimpleDateFormat ("MMM dd, HH:mm");
	@SuppressLint ("SimpleDateFormat")
	private static final DateFormat fullDateFormat = new SimpleDateFormat ("MMM dd, yyyy, HH:mm");

	/**
	 * Stays null until the first onResumeSession loads it from the intent's "id" extra. Pause, the
	 * options menu and the receiver all test or use it.
	 */
	FriendRow conversation;
	boolean inRoom;
	int roomMemberCount;
	private int highlightColor;
	ListView listView;
	/**
	 * Null when no search is active. Otherwise it maps each matching cursor position to its
	 * highlighted text, in ascending position order, which the next and previous match listeners
	 * depend on.
	 */
	LinkedHashMap searchMatches;
	private AbsListView.RecyclerListener recyclerListener;
	android.support.v4.widget.CursorAdapter messageAdapter;
	/**
	 * Maps a message id (Long) to whether it was seen. Only true entries survive a saved instance
	 * state.
	 */
	final HashMap seenMessages = new HashMap<> ();

	/**
	 * Scans the whole current cursor from the start. A received message (type 1) counts as unread
	 * when it is explicitly marked false in seenMessages, or when its status is 0 and it has no
	 * entry at all. Returns its position, or -1 when there is none. It needs a non-null cursor, so
	 * it must run after initAdapter.
	 */
	private int findFirstUnread () {
		Cursor cursor = getCursor ();
		cursor.moveToPosition (-1);
		while (cursor.moveToNext ()) {
			Boolean seen = (Boolean) seenMessages.get (MessagesTable.INSTANCE.readId (cursor));
			if (MessagesTable.INSTANCE.getType (cursor) == 1 &&
					(MessagesTable.INSTANCE.getStatus (cursor) == 0 && seen == null ||
					Boolean.valueOf (false).equals (seen))) {
				return cursor.getPosition ();
			}
		}

		return -1;
	}

	private void updateSearchNavigation () {
		if (searchMatches == null) {
			this.getActivity ().findViewById (R.id.search_result_navigation).setVisibility (View.GONE);
		} else {
			this.getActivity ().findViewById (R.id.search_result_navigation).setVisibility (View.VISIBLE);
			((TextView) this.getActivity ().findViewById (R.id.search_count)).setText (String.format (
					this.getResources().getQuantityString(R.plurals.label_search_count, this.searchMatches.size()),
					this.searchMatches.size ()));
			// Posted rather than run directly, so the scroll happens after work already queued on
			// the UI thread. ScrollToFirstMatch reads the first key, which is why an empty map is
			// skipped here.
			if (this.searchMatches.size () > 0) {
				this.listView.post (new ScrollToFirstMatch (this));
			}
		}
	}

	/**
	 * Sent messages (type 0) are removed outright. Any other kind is kept as a row with status 4
	 * and null content. onCreateContextMenu then offers the reduced received-null menu for it. The
	 * caller must requery afterwards.
	 */
	private void deleteMessage (Cursor messageCursor) {
		MessageRow messageToDelete = new MessageRow (Objects.requireNonNull (MessagesTable.INSTANCE));
		messageToDelete.loadFromCursor (messageCursor);
		if (messageToDelete.getType () == 0) {
			messageToDelete.delete (this.session.database);
		} else {
			messageToDelete.setStatus (4);
			messageToDelete.setContent (null);
			messageToDelete.save (this.session.database);
		}

	}

	/**
	 * Today's messages show only the time, other days this year add month and day, and earlier
	 * years add the year. For example, a message sent at 09:05 today gives "09:05", and one from a
	 * past year gives "MMM dd, yyyy, 09:05" filled in.
	 */
	static CharSequence formatTimestamp (long timestamp) {
		Calendar messageTime = new GregorianCalendar ();
		messageTime.setTimeInMillis (timestamp);
		Date messageDate = messageTime.getTime ();
		Calendar today = new GregorianCalendar ();
		today.setTimeInMillis (System.currentTimeMillis ());
		// Month and date are compared only inside the same year, so the same day of a past year
		// still takes the full format.
		if (messageTime.get (Calendar.YEAR) == today.get (Calendar.YEAR))
			return (messageTime.get (Calendar.MONTH) == today.get (Calendar.MONTH) &&
					messageTime.get (Calendar.DATE) == today.get (Calendar.DATE)) ?
							timeFormat.format (messageDate) : monthDayTimeFormat.format (messageDate);
		else
			return fullDateFormat.format (messageDate);
	}

	/**
	 * The adapter starts with no cursor; onQueryChanged supplies the first one. Jumping to the
	 * first unread message happens only when the conversation's attention count is positive.
	 */
	private void initAdapter () {
		messageAdapter = new MessageAdapter (this, this.getActivity (), R.layout.list_item_chat, null, 0);
		this.setListAdapter (messageAdapter);
		this.onQueryChanged ();
		if (conversation.getAttentionC () > 0) {
			int firstUnreadPosition = findFirstUnread ();
			if (firstUnreadPosition != -1) {
				listView.setSelection (firstUnreadPosition);
			}
		}
		// Only created here; onResumeSession attaches it to the list view on every resume.
		recyclerListener = new RecycleListener (this);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setHasOptionsMenu (true);
		View v = inflater.inflate (R.layout.fragment_chat, container, false);
		EditText inputField = (EditText) v.findViewById (R.id.input_message);
		inputField.setOnEditorActionListener (new SendEditorListener (this, v));
		inputField.setOnKeyListener (new EnterKeyListener (this, v));
		return v;
	}

	/**
	 * Rooms use the detailed query and friends the per-conversation query. With a non-empty
	 * search, each row is copied into a MatrixCursor and the original cursor is closed. Without a
	 * search, the database cursor is handed straight to the adapter and searchMatches is cleared.
	 */
	@Override
	protected void onQueryChanged () {
		Cursor cursor;
		if (inRoom) {
			cursor = MessagesTable.INSTANCE.queryWithDetails (this.session.database, conversation.getId ());
		} else {
			cursor = MessagesTable.INSTANCE.queryByColumn (this.session.database, conversation.getId ());
		}
		if (searchQuery != null && !searchQuery.isEmpty ()) {
			searchMatches = new LinkedHashMap (cursor.getCount ());
			MatrixCursor copiedCursor = new MatrixCursor (cursor.getColumnNames ()); // copy of every message row
			while (cursor.moveToNext ()) {
				int i;
				MatrixCursor.RowBuilder rowBuilder = copiedCursor.newRow (); // add a new row to the copied cursor
				for (i = 0; i < MessagesTable.INSTANCE.columns.length; i++) {
					// The copied cursor keeps the plain content string. The highlighted version
					// lives only in searchMatches, keyed by the row's position.
					if (i == 2) { // content column
						String content = MessagesTable.INSTANCE.getContent (cursor);
						rowBuilder.add (content);
						if (content != null) {
							SpannableString string = new SpannableString (content);
							// highlight all occurrences of the search query
							Matcher matcher = searchPattern.matcher (content);
							if (matcher.find ()) {
								// The whole text gets the highlight colour, and each match
								// additionally gets a yellow background. A message with no match
								// adds nothing to searchMatches.
								string.setSpan (new ForegroundColorSpan (highlightColor),
										0, content.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								do {
									string.setSpan (new BackgroundColorSpan (Color.YELLOW),
											matcher.start (), matcher.end (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								} while (matcher.find ());
								searchMatches.put (cursor.getPosition (), string);
							}
						}
					} else {
						rowBuilder.add (MessagesTable.INSTANCE.readValue (cursor, i));
					}
				}
				// Room rows carry two extra values after the table columns, so each copied row
				// fills every column name taken from the room query.
				if (inRoom) {
					rowBuilder.add (MessagesTable.INSTANCE.getSenderName (cursor));
					rowBuilder.add (MessagesTable.INSTANCE.getRoomCount (cursor));
				}
			}
			cursor.close ();
			cursor = copiedCursor;
			this.messageAdapter.changeCursor (cursor);
		} else {
			searchMatches = null;
			this.messageAdapter.changeCursor (cursor);
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// The receiver is created once here, but it is registered on each resume and unregistered
		// on each pause.
		highlightColor = getResources().getColor (R.color.importantText);
		receiver = new MessageReceiver (this);
		if (savedInstanceState != null) {
			long[] previousSeens = savedInstanceState.getLongArray ("seens");
			if (previousSeens != null) {
				for (long msgId : previousSeens) {
					// saving sizes the array by all entries but writes only true ones, leaving trailing
					// zeros. The first 0 therefore ends the restore, and a message id of 0 is
					// never restored.
					if (msgId == 0)
						break;
					seenMessages.put (msgId, true);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		// The menu stays empty until the conversation is loaded. onResumeSession then invalidates
		// the menu so this runs again with inRoom known.
		if (conversation != null) {
			inflater.inflate (R.menu.o_menu_chat, menu);
			inflater.inflate (this.inRoom ? R.menu.o_menu_chat_room : R.menu.o_menu_chat_friend, menu);
		}
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);
		listView = this.getListView ();
		// Multiple-choice mode lets a click toggle a row's checked state, which the select-all,
		// delete, copy and forward options read.
		listView.setChoiceMode (ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		// Rebinds the visible rows after a click changes a row's checked state.
		messageAdapter.notifyDataSetChanged ();
	}

	@Override
	protected void applyQuery (String searchQuery) {
		super.applyQuery (searchQuery);
		updateSearchNavigation ();
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo ();
		int itemId = item.getItemId ();
		Cursor messageCursor;
		messageCursor = (Cursor) messageAdapter.getItem (menuInfo.position);
		switch (itemId) {
		case R.id.action_forward_message:
			new SelectedMessages (this, MessagesTable.INSTANCE.getContent (messageCursor)).showDialog ();
			return true;

		case R.id.action_show_room_message_status:
			Bundle statusArgs = new Bundle ();
			statusArgs.putLong ("friendId", conversation.getId ());
			// menuInfo.id is the adapter's row id for the long-pressed item, not its list
			// position.
			statusArgs.putLong ("messageId", menuInfo.id);
			new RoomDialogFragment ().runAction (itemId, statusArgs, this.getActivity ());
			return true;

		case R.id.action_show_message:
			Bundle args = new Bundle ();
			args.putString ("message", MessagesTable.INSTANCE.getContent (messageCursor));
			new RoomDialogFragment ().runAction (itemId, args, this.getActivity ());
			return true;

		case R.id.action_copy_message:
			this.session.copyToClipboard (MessagesTable.INSTANCE.getContent (messageCursor));
			return true;

		case R.id.action_delete_message:
			deleteMessage (messageCursor);
			// Requerying is needed because the adapter's cursor still holds the deleted or cleared
			// row.
			this.onQueryChanged ();
			return true;

		case R.id.action_resend_message:
			new ResendMessageTask (this, messageCursor).execute ();
			return true;

		case R.id.action_request_resend:
			new RequestResendTask (this, messageCursor).execute ();
			return true;

		default:
			return false;
		}
	}

	@Override
	protected void showSearchBar () {
		// Hides the keyboard and the whole input bar while searching. hideSearchBar shows the bar
		// again.
		View inputBar = getActivity ().findViewById (R.id.input_message);
		final InputMethodManager inputManager = (InputMethodManager) this
				.getActivity ().getSystemService (Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow (inputBar.getWindowToken (), 0);
		((LinearLayout) inputBar.getParent ()).setVisibility (View.GONE);
		super.showSearchBar ();
		updateSearchNavigation ();
		getActivity ().findViewById (R.id.button_up).setOnClickListener (new PreviousMatchListener (this));
		getActivity ().findViewById (R.id.button_down).setOnClickListener (new NextMatchListener (this));
	}

	@Override
	protected Cursor getCursor () {
		// Returns null before initAdapter has run.
		return messageAdapter == null ? null : messageAdapter.getCursor ();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		// The array is sized for every entry, but only ids marked true are written into it.
		long[] previousSeens = new long[seenMessages.size ()];
		int i = 0;
		for (Object entry1 : seenMessages.entrySet ()) {
			Map.Entry entry = (Map.Entry) entry1;
			if ((Boolean) entry.getValue ()) {
				previousSeens[i] = (Long) entry.getKey ();
				i++;
			}
		}
		outState.putLongArray ("seens", previousSeens);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean itemHandled = true;
		SparseBooleanArray checked = this.listView.getCheckedItemPositions ();
		switch (item.getItemId ()) {
		case R.id.action_go_to_unread:
			int pos = findFirstUnread ();
			if (pos != -1) {
				listView.setSelection (pos);
			} else {
				Toast.makeText (getActivity(), R.string.toast_no_unread_message, Toast.LENGTH_SHORT).show ();
			}
			break;

		case R.id.action_poke:
			new SendPokeTask (this).execute ();
			break;

		case R.id.action_room_members:
			Bundle args = new Bundle ();
			args.putLong ("friendId", conversation.getId ());
			new RoomDialogFragment ().runAction (item.getItemId (), args, this.getActivity ());
			break;

		// Checks every position of the current cursor, which may be the search copy.
		case R.id.action_select_all_messages:
			int count = getCursor ().getCount ();
			for (int i = 0; i < count; i++) {
				this.listView.setItemChecked (i, true);
			}
			break;

		// Each checked position is read through the adapter before any requery, so positions still
		// point into the same cursor. The list is requeried only once, after the loop.
		case R.id.action_delete_checked_messages:
			boolean changed = false;
			int size = checked.size ();
			for (int i = 0; i < size; i++) {
				if (checked.valueAt (i)) {
					deleteMessage ((Cursor) messageAdapter.getItem (checked.keyAt (i)));
					changed = true;
				}
			}
			if (changed)
				this.onQueryChanged ();
			else
				Toast.makeText (getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_SHORT).show ();
			break;

		case R.id.action_copy_checked_messages:
			SelectedMessages messages = new SelectedMessages (this, checked);
			// A null combinedTexts is treated as nothing to copy, and only the first element goes
			// to the clipboard.
			if (messages.combinedTexts != null)
				this.session.copyToClipboard (messages.combinedTexts[0]);
			break;

		case R.id.action_forward_checked_messages:
			messages = new SelectedMessages (this, checked);
			if (messages.combinedTexts != null)
				messages.showDialog ();
			break;

		default:
			itemHandled = super.onOptionsItemSelected (item);
		}
		return itemHandled;
	}

	@Override
	public void onResumeSession () {
		android.support.v4.app.FragmentActivity activity = this.getActivity ();
		try {
			// The setup inside this branch runs only once per fragment. Later resumes only
			// re-register, reload the row and requery.
			boolean firstTime = conversation == null;
			if (firstTime) {
				conversation = new FriendRow (Objects.requireNonNull (FriendsTable.instance));
				conversation.loadFirst (FriendsTable.instance.queryById (this
						.session.database, activity
						.getIntent ().getLongExtra ("id", 0)));
				inRoom = conversation.isRoom ();
				if (inRoom) {
					roomMemberCount = RoomMemberTable.INSTANCE.countByFriend (this.session.database, conversation.getId ());
				}

				// An attentionR of 3 is reset to 0 and saved when the chat is first opened.
				if (conversation.getAttentionR () == 3) {
					conversation.setAttentionR (0);
					conversation.save (this.session.database);
				}

				initAdapter ();
				((EditText) activity.findViewById (R.id.input_message))
				.setText (conversation.getUnsentMessage ());
				activity.supportInvalidateOptionsMenu ();
			}
			listView.setRecyclerListener (recyclerListener);
			IntentFilter filter = new IntentFilter ("al.bts.eagle.message");
			filter.addAction ("al.bts.eagle.delivery");
			filter.addAction ("al.bts.eagle.close_chat");
			// Priority 1 lets MessageReceiver see ordered broadcasts before lower-priority
			// receivers and abort them.
			filter.setPriority (1);
			activity.registerReceiver (receiver, filter);
			// Reloading picks up changes made while the fragment was paused. An attentionR of 1 or
			// 2 closes the chat.
			conversation.loadById (this.session.database);
			int attentionR = conversation.getAttentionR ();
			if (attentionR == 1 || attentionR == 2) {
				activity.finish ();
			}
			activity.setTitle (conversation.toString ());
			this.session.cancelNotifications (conversation.getId ());
			// On the first resume, initAdapter has already queried, so the requery is skipped.
			if (!firstTime) {
				this.onQueryChanged ();
			}
		} catch (RowNotFoundException e) {
			// a row that never loaded registered no receiver, so the pause neither saves nor
			// unregisters
			if (conversation.getId () == null) {
				conversation = null;
			}
			activity.finish ();
		}
	}

	@Override
	public void onPauseSession () {
		if (conversation != null) {
			// Stays true when the attention count is 0. That count skips the status query, so the
			// mark-read task still runs.
			boolean markAsSeen = true;

			String unsentMessage = ((EditText) this.getActivity ().findViewById (R.id.input_message)).getText ().toString ();
			conversation.setUnsentMessage (unsentMessage);

			// Holds the table's lock while counting statuses and saving the row.
			synchronized (MessagesTable.INSTANCE) {
				int attentionCount = conversation.getAttentionC ();
				// A negative attention count is saved as is, without a status query or a mark-read
				// task.
				if (attentionCount < 0) {
					conversation.save (this.session.database);
				} else {
					if (attentionCount != 0) {
						Cursor messageCountQuery = MessagesTable.INSTANCE.queryStatusCounts (this.session.database, conversation);
						try {
							// the kind of the first row decides the new attention count
							if (messageCountQuery.moveToNext ()) {
								// Inside this switch rooms (isRoom) are never marked read, and
								// an unknown kind leaves the count as it was.
								switch (messageCountQuery.getInt (0)) {
								case 0:
									conversation.setAttentionC (messageCountQuery.getInt (1));
									// The count comes from the second column. Friends are marked
									// read only when the next row's kind is 1.
									markAsSeen = !conversation.isRoom () && messageCountQuery.moveToNext () && messageCountQuery.getInt (0) == 1;
									break;
								case 1:
									conversation.setAttentionC (conversation.isRoom () ? -1 : 0);
									markAsSeen = !conversation.isRoom ();
									break;
								case 2:
									conversation.setAttentionC (-1);
									markAsSeen = false;
									break;
								default:
									markAsSeen = false;
									break;
								}
							} else {
								// No status rows at all sets the count to -1.
								conversation.setAttentionC (-1);
								markAsSeen = false;
							}
						} finally {
							messageCountQuery.close ();
						}
					}
					conversation.save (this.session.database);
					if (markAsSeen) {
						new MarkReadTask (this).execute ();
					}
				}
			}

			// Pairs with the registration in onResumeSession. A conversation that never loaded
			// registered nothing, so this is skipped.
			this.getActivity ().unregisterReceiver (receiver);
		}
	}

	@Override
	protected void hideSearchBar () {
		((LinearLayout) getActivity ().findViewById (R.id.input_message).getParent ()).setVisibility (View.VISIBLE);
		super.hideSearchBar ();
	}

	public void onClickSend (View v) {
		EditText inputField = (EditText) getActivity ().findViewById (R.id.input_message);
		String messageSent = inputField.getText ().toString ();
		// An empty input sends nothing. SendMessageTask clears the field and re-enables the button
		// itself.
		if (!"".equals (messageSent)) {
			new SendMessageTask (this, v, inputField, messageSent).execute ();
		}
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getActivity ().getMenuInflater ();
		Cursor messageCursor = (Cursor) messageAdapter.getItem (((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// Sent messages get the sent-message menu, chosen by room or friend. Received messages get
		// the full menu, or a reduced one once deleted and their content is null.
		if (MessagesTable.INSTANCE.getType (messageCursor) == 0) {
			inflater.inflate (R.menu.c_menu_message, menu);
			inflater.inflate (inRoom ? R.menu.c_menu_room_message_sent : R.menu.c_menu_message_sent, menu);
		} else {
			if (MessagesTable.INSTANCE.getContent (messageCursor) == null) {
				inflater.inflate (R.menu.c_menu_message_received_null, menu);
			} else {
				inflater.inflate (R.menu.c_menu_message, menu);
			}
		}
	}
}
