/*
 * Drives the chat features through Robolectric: each test signs in, adds friends as Peer objects,
 * feeds server packets through server(...) or push(...), works the activities and fragments
 * through their views and menu items, and then checks the packets read back from sent() and the
 * rows of the Messages table. The helpers turn a friend's user id into its Friends row id, which
 * is the key for opening ChatActivity, for the friend's Messages rows and for the friend's
 * notification id. messages() renders each row as type/status/content. The assertions show type 0
 * for outgoing and 1 for incoming; an outgoing row moves from 0 (held) to 1 (server acknowledged),
 * 2 (delivered), 3 (read) or -1 (failed), and an incoming row moves from 0 to 1 (seen) and 2
 * (receipt sent). Several tests call sent() only to drop the packets collected so far, so that a
 * later sentOfType check sees only what the next step sends.
 */
package app.eagle;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.NotificationCompat;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.dialog.ContactDialogFragment;
import al.bts.eagle.database.MessagesTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs these tests on the JVM with a shadowed main Looper, so delayed work posted by
 * the app runs only when a test idles that looper, as the idleFor calls below do.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends Harness {

    /** The friend's row id in Friends. */
    long rowId(final String userId) {
        // queryByUserId looks up the Friends row for the user id. The assertion makes a test fail
        // at once when no friend has that user id, instead of reading from an empty cursor.
        final Cursor c = FriendsTable.instance.queryByUserId(cs().database, userId);
        try {
            assertTrue(c.moveToNext());
            return FriendsTable.instance.readId(c);
        } finally {
            // Closing in finally releases the cursor even when the assertion throws.
            c.close();
        }
    }

    /** The chat's messages as "type/status/content" strings, oldest first. */
    List<String> messages(final String userId) {
        final List<String> out = new ArrayList<>();
        // The Messages rows are found by the friend's row id rather than the user id, so rowId's
        // assertion also guards this helper.
        final Cursor c = MessagesTable.INSTANCE.queryByColumn(cs().database, rowId(userId));
        while (c.moveToNext()) {
            // The parts are joined by string concatenation, so a row with no content, such as the
            // one recorded for a missing message, reads as the text null, for example 1/0/null.
            out.add(MessagesTable.INSTANCE.getType(c) + "/" + MessagesTable.INSTANCE.getStatus(c) + "/"
                    + MessagesTable.INSTANCE.getContent(c));
        }
        c.close();
        return out;
    }

    /** A message "m" from the peer, as the server forwards it. */
    void receive(final Peer peer, final long id, final long time, final String text, final long prevId,
            final long prevTime) throws Exception {
        // The packet id is s followed by the message id, so two receive calls with the same id
        // send the same packet id twice. buildMessageJson takes the id, the previous id, the
        // previous time, the message time and the text, and the peer seals the result before it
        // goes into eMessage.
        server(peer.packet("m").put("packetId", "s" + id)
                .put("eMessage", peer.seal(ChatService.buildMessageJson(id, prevId, prevTime, time, text))));
    }

    ActivityController<ChatActivity> chat(final String userId) {
        // ChatActivity is opened with the friend's Friends row id in the id extra, the same extra
        // that the contact-tap and notification intents are checked to carry.
        return chat(new Intent(app, ChatActivity.class).putExtra("id", rowId(userId)));
    }

    static ChatFragment fragment(final ChatActivity a) {
        // The chat's fragment is looked up in the R.id.fragment container. In forward mode that
        // container holds a UserListFragment instead, so this cast only fits a plain chat.
        return (ChatFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static EditText input(final ChatActivity a) {
        return (EditText) a.findViewById(R.id.input_message);
    }

    /** M1: a verified contact tapped in the contacts tab opens its chat; its draft comes back from the active chats tab. */
    @Test
    public void openChatFromContactAndActiveChatKeepsDraft() throws Exception {
        signedIn();
        friend("200", "Ann");
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        pump();
        // tabPages[1] is the contacts tab and tabPages[0] the active chats tab. Flat position 1 is
        // Ann, the first contact, which matches the other tests that tap position 1 for the first
        // contact.
        final ExpandableListView contacts = (ExpandableListView) list.tabPages[1].getListView();
        contacts.performItemClick(contacts.getChildAt(1), 1, contacts.getItemIdAtPosition(1));
        // The click starts ChatActivity through the list activity, so the intent is read from the
        // shadow's record of started activities.
        final Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(rowId("200"), opened.getLongExtra("id", 0));

        // The chat is built from the captured intent itself, so the test checks exactly what the
        // tap asked for.
        final ActivityController<ChatActivity> first = chat(opened);
        assertEquals("Ann", first.get().getTitle().toString());
        input(first.get()).setText("half a thought");
        // The first chat is left with text still in its input. The activity opened below is a new
        // instance, so it can only show that text if the chat kept it when it was left.
        first.pause().stop().destroy();

        final UserListActivity list2 = Robolectric.buildActivity(UserListActivity.class).setup().get();
        pump();
        final ListView active = list2.tabPages[0].getListView();
        // The one row here is Ann's chat, listed even though no message was exchanged.
        assertEquals(1, active.getAdapter().getCount());
        active.performItemClick(active.getChildAt(0), 0, active.getItemIdAtPosition(0));
        final ChatActivity again = chat(shadowOf(list2).getNextStartedActivity()).get();
        assertEquals("half a thought", input(again).getText().toString());

        // a chat whose contact row is gone closes, and leaving it neither saves nor unregisters
        final ActivityController<ChatActivity> missing = chat(new Intent(app, ChatActivity.class).putExtra("id", 999L));
        // No Friends row has id 999, so the activity is finishing as soon as it is created. The
        // controller can still be driven through pause, stop and destroy without an error.
        assertTrue(missing.get().isFinishing());
        missing.pause().stop().destroy();
    }

    /** M2: button, IME send and Enter (setting on) send "m"; the stand-in's report marks it sent; an empty text sends nothing. */
    @Test
    public void sendFromChatByButtonImeAndEnter() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final ChatActivity a = chat("200").get();

        // An empty input must produce no packet. An empty sent() also shows that opening the chat
        // queued nothing.
        input(a).setText("");
        a.findViewById(R.id.button_send).performClick();
        assertTrue(sent().isEmpty());

        input(a).setText("hello");
        a.findViewById(R.id.button_send).performClick();
        // Here the sent report is not held back, so the stored row is already at status 1 and the
        // input is cleared.
        final JSONObject m = sentOfType("m");
        assertEquals("200", m.getString("to"));
        // Only Ann's Peer can open eMessage; the opened JSON carries the text under content.
        assertEquals("hello", ann.open(m.getJSONObject("eMessage")).getString("content"));
        assertEquals("0/1/hello", messages("200").get(0));
        assertEquals("", input(a).getText().toString());

        input(a).setText("by ime");
        // IME_ACTION_SEND sends the text just as the button does, which makes by ime the second
        // row after hello.
        input(a).onEditorAction(EditorInfo.IME_ACTION_SEND);
        pump();
        input(a).setText("new line");  // setting off: Enter adds a new line
        // With enterKeySends off, Enter down and up add a line break rather than sending, so the
        // count stays at two: hello and by ime.
        input(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        pump();
        assertEquals(2, messages("200").size());

        cs().enterKeySends = true;  // "Enter key sends the message"
        input(a).setText("by enter");
        input(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        pump();
        // Enter now sends, so by enter becomes the third row, index 2, and is already at status 1.
        assertEquals(3, messages("200").size());
        assertEquals("0/1/by enter", messages("200").get(2));
    }

    /** M2: a text over 1300 UTF-8 bytes goes as several parts of at most 1300 bytes, in order. */
    @Test
    public void longTextGoesInParts() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final ChatActivity a = chat("200").get();
        final StringBuilder text = new StringBuilder();
        // Alternating ä (two bytes in UTF-8) and b (one byte) over 1000 characters gives 500 × 2 +
        // 500 × 1 = 1500 bytes. That is more than one 1300-byte part can hold, so exactly two
        // parts are expected.
        for (int i = 0; i < 1000; i++) {
            text.append(i % 2 == 0 ? "ä" : "b");
        }
        input(a).setText(text);
        a.findViewById(R.id.button_send).performClick();
        final StringBuilder joined = new StringBuilder();
        int parts = 0;
        for (JSONObject o : sent()) {
            if ("m".equals(o.optString("type"))) {
                final String part = ann.open(o.getJSONObject("eMessage")).getString("content");
                // The limit is checked in bytes, not characters. The join below also fails if a
                // part was cut inside the two-byte ä.
                assertTrue(part.getBytes("UTF-8").length <= 1300);
                joined.append(part);
                parts++;
            }
        }
        assertEquals(2, parts);
        assertEquals(text.toString(), joined.toString());
    }

    /** M3: an "m" is stored once; with no chat open a notification is posted; a gap is recorded and asked for ("mRr"). */
    @Test
    public void receiveStoresOnceNotifiesAndAsksForGap() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        // Message 5 names 4 as its previous id. Message 4 was never received, so an empty row for
        // it is stored before 5.
        receive(ann, 5, 5000, "hi there", 4, 4000);
        // The same id and the same packet id arrive a second time. The copy must not add a row, so
        // the chat keeps two rows.
        receive(ann, 5, 5000, "hi there", 4, 4000);
        final List<String> stored = messages("200");
        assertEquals(2, stored.size());
        assertEquals("1/0/null", stored.get(0));
        assertEquals("1/0/hi there", stored.get(1));
        final List<JSONObject> out = sent();
        boolean asked = false;
        for (JSONObject o : out) {
            // The resend request for the gap is sealed for Ann in eRMIdHolder and names the
            // missing id 4 as rMId.
            if ("mRr".equals(o.optString("type"))) {
                assertEquals(4, ann.open(o.getJSONObject("eRMIdHolder")).getLong("rMId"));
                asked = true;
            }
        }
        assertTrue(asked);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no chat open, the message is notified under Ann's Friends row id cast to int, with
        // her name as the title.
        final Notification n = shadowOf(nm).getNotification((int) rowId("200"));
        assertNotNull(n);
        assertEquals("Ann", shadowOf(n).getContentTitle().toString());
        // The notification's content intent opens ChatActivity with the same id extra that
        // chat(userId) uses.
        final Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(rowId("200"), opens.getLongExtra("id", 0));
    }

    /** M3: with the chat open the list refreshes and nothing is notified; while the database is closed the packet waits in plain.db with a generic notification and is replayed on unlock. */
    @Test
    public void receiveInOpenChatAndWhileLocked() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final ActivityController<ChatActivity> open = chat("200");
        // The chat is open, so the message goes straight into its adapter and no notification is
        // posted for Ann.
        receive(ann, 5, 5000, "seen live", 0, 0);
        assertEquals(1, fragment(open.get()).messageAdapter.getCount());
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification((int) rowId("200")));
        open.pause().stop().destroy();
        pump();

        final SecureChannel own = keys();
        final JSONObject later = ann.packet("m").put("packetId", "s6")
                .put("eMessage", ann.seal(ChatService.buildMessageJson(6, 5, 5000, 6000, "while locked")));
        // After the clock moves on 31 minutes and MyBroadcastReceiver gets reset_alarm,
        // cs().database is null; the assertion checks this before the push.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        app.sendBroadcast(new Intent(app, MyBroadcastReceiver.class).setAction("reset_alarm"));
        pump();
        assertNull(cs().database);
        // The packet arrives as a push: it is encrypted with the own channel into a Bundle rather
        // than handed to server().
        final android.os.Bundle bundle = own.encryptToBundle(later);
        bundle.putString("5", "1");  // the server's hint: a message
        push(bundle);
        // While the database is closed, the packet produces only the notification at id -1 with
        // the generic needs-attention text.
        final Notification generic = shadowOf(nm).getNotification(-1);
        assertEquals(app.getString(R.string.notification_needs_attention), shadowOf(generic).getContentText().toString());

        // openAccount with the password opens the database again. After pump the waiting packet is
        // handled like a live one: it becomes row 1 after seen live, and the notification at -1 is
        // cancelled.
        assertTrue(cs().openAccount(PASSWORD));
        pump();
        assertEquals("1/0/while locked", messages("200").get(1));
        assertNull(shadowOf(nm).getNotification(-1));
    }

    /** A message sent from the chat whose "sent" report from the stand-in is held back; answers its packet id. */
    String sendHeld(final ChatActivity a, final String text) {
        input(a).setText(text);
        a.findViewById(R.id.button_send).performClick();
        // Idling the main looper runs the send. The sent report it produces is started as a
        // service intent carrying google.message_id.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent report = shadowOf(app).getNextStartedService();
        // Clearing the started services drops that report before it is handled. The message
        // therefore stays at status 0 until the test feeds an mdS, mdR or mnd with this packet id.
        // Clearing gcm().upstream discards the outgoing packets as well.
        shadowOf(app).clearStartedServices();
        gcm().upstream.clear();
        // The returned id is the value that the server's status packets quote as packetId.
        return report.getStringExtra("google.message_id");
    }

    int statusIcon(final ChatFragment f, final int position) {
        // The row view is built from the adapter for that position rather than taken from the
        // screen, so it reflects the row's current state.
        final View row = f.messageAdapter.getView(position, null, f.listView);
        final TextView time = (TextView) row.findViewById(R.id.time);
        // Index 2 of getCompoundDrawables is the right-hand drawable of the time label. The shadow
        // reports the drawable resource it was created from.
        return shadowOf(time.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /** M4: sent ("mdS"), delivered ("mdR", "md"), failed ("mnd") and read ("mr") show on each message. */
    @Test
    public void deliveryStatesShowPerMessage() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final ChatActivity a = chat("200").get();
        final ChatFragment f = fragment(a);
        // All three sends have their reports held back, so each message starts at status 0, as
        // checked for the first.
        final String p1 = sendHeld(a, "one");
        final String p2 = sendHeld(a, "two");
        final String p3 = sendHeld(a, "three");
        assertEquals("0/0/one", messages("200").get(0));

        // mdS with the first packet id moves one to status 1, and its row shows the
        // delivered-to-server icon.
        server(ann.packet("mdS").put("packetId", p1));
        assertEquals("0/1/one", messages("200").get(0));
        assertEquals(R.drawable.icon_message_delivered_to_server, statusIcon(f, 0));

        server(ann.packet("mdR").put("packetId", p2));
        // mdR moves two to 2 and mnd moves three to -1. Each packet is matched by its own packet
        // id, so the three messages change independently.
        server(ann.packet("mnd").put("packetId", p3));
        assertEquals("0/2/two", messages("200").get(1));
        assertEquals(R.drawable.icon_message_delivered_to_receiver, statusIcon(f, 1));
        assertEquals("0/-1/three", messages("200").get(2));
        assertEquals(R.drawable.icon_message_wont_deliver, statusIcon(f, 2));

        // The first row's Messages id is what the peer quotes as rMId. md carries that one id
        // sealed in eRMIdHolder and raises one from 1 to 2.
        final long id1 = MessagesTable.INSTANCE.readId(firstMessage("200"));
        server(ann.packet("md").put("eRMIdHolder", ann.seal(new JSONObject().put("rMId", id1))));
        assertEquals("0/2/one", messages("200").get(0));
        // mr carries a list of ids, as strings, in eRMIdsHolder. It takes one to status 3, which
        // shows the read icon.
        server(ann.packet("mr").put("eRMIdsHolder", ann.seal(new JSONObject().put("rMIds", new JSONArray().put(String.valueOf(id1))))));
        assertEquals("0/3/one", messages("200").get(0));
        assertEquals(R.drawable.icon_message_read_by_receiver, statusIcon(f, 0));
    }

    /**
     * The cursor is left open and positioned on the first row for the caller to read.
     */
    Cursor firstMessage(final String userId) {
        final Cursor c = MessagesTable.INSTANCE.queryByColumn(cs().database, rowId(userId));
        c.moveToNext();
        return c;
    }

    /** M5: a shown incoming message is marked seen after the read time; leaving the chat sends "mr" with its id. */
    @Test
    public void shownMessageIsSeenAndLeavingSendsReadReceipt() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        receive(ann, 5, 5000, "read me", 0, 0);
        // The packets from the receive step are dropped here, so the mr checked later can only
        // come from leaving the chat.
        sent();
        final ActivityController<ChatActivity> open = chat("200");
        // Opening the chat alone does not mark the message; it stays at 0 until it has been shown
        // for the read time.
        assertEquals("1/0/read me", messages("200").get(0));
        // Idling for messageReadTime plus 10 ms runs the delayed check, which raises the incoming
        // row to status 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cs().messageReadTime + 10));
        assertEquals("1/1/read me", messages("200").get(0));

        // Pausing sends the read receipt naming id 5, the id the peer gave, and raises the row to
        // 2.
        open.pause();
        final JSONObject mr = sentOfType("mr");
        assertNotNull(mr);
        assertEquals(5, ann.open(mr.getJSONObject("eRMIdsHolder")).getJSONArray("rMIds").getLong(0));
        assertEquals("1/2/read me", messages("200").get(0));

        open.stop().destroy();
        // A fresh chat for the same friend pauses with every incoming row already at 2, so no mr
        // is sent.
        chat("200").pause();
        assertNull(sentOfType("mr"));  // nothing new was read
    }

    /** Opens the message's context menu and answers the ids it offers. */
    static List<Integer> contextMenu(final ChatFragment f, final int position) {
        // ContextMenuBuilder is the platform's internal menu class. It lets the fragment's
        // onCreateContextMenu fill a real menu without a long press.
        final com.android.internal.view.menu.ContextMenuBuilder menu =
                new com.android.internal.view.menu.ContextMenuBuilder(f.getActivity());
        f.onCreateContextMenu(menu, f.listView, info(f, position));
        final List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    static AdapterView.AdapterContextMenuInfo info(final ChatFragment f, final int position) {
        // The info carries the list, the position and the adapter's item id for that row, the same
        // data a long press on that row would give the fragment.
        return new AdapterView.AdapterContextMenuInfo(f.listView, position, f.messageAdapter.getItemId(position));
    }

    static boolean contextAction(final ChatFragment f, final int position, final int itemId) {
        final ContextMenu.ContextMenuInfo info = info(f, position);
        // contextItem pairs the item id with this info, so onContextItemSelected sees the row it
        // acts on. The result tells whether the fragment handled the item.
        return f.onContextItemSelected(contextItem(itemId, info));
    }

    /** M6: a failed message is resent from its menu; a missing one is asked for ("mRr"); an incoming "mRr" resends only an unsent message. */
    @Test
    public void resendFailedAskForMissingAndAnswerResendRequest() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final ChatActivity a = chat("200").get();
        final ChatFragment f = fragment(a);
        // The send is held and then failed with mnd, so the row is at -1, the state in which the
        // menu offers resend.
        server(ann.packet("mnd").put("packetId", sendHeld(a, "lost")));
        assertEquals("0/-1/lost", messages("200").get(0));
        assertTrue(contextMenu(f, 0).contains(R.id.action_resend_message));
        // Resend sends a fresh m with the same text. Its report is not held this time, so the row
        // reaches 1.
        assertTrue(contextAction(f, 0, R.id.action_resend_message));
        final JSONObject again = sentOfType("m");
        assertEquals("lost", ann.open(again.getJSONObject("eMessage")).getString("content"));
        assertEquals("0/1/lost", messages("200").get(0));

        // Message 7 names 6 as its previous id. Message 6 never came, so row 1 is the empty row
        // for it, and that row's menu offers a resend request.
        receive(ann, 7, 7000, "after a gap", 6, 6000);
        // The automatic request for 6 is dropped here, so the mRr read below is the one sent from
        // the menu.
        sent();
        assertEquals("1/0/null", messages("200").get(1));
        assertTrue(contextMenu(f, 1).contains(R.id.action_request_resend));
        assertTrue(contextAction(f, 1, R.id.action_request_resend));
        final JSONObject ask = sentOfType("mRr");
        assertEquals(6, ann.open(ask.getJSONObject("eRMIdHolder")).getLong("rMId"));

        // The rows are now: 0 lost (sent), 1 the empty row for 6, 2 after a gap, and 3 unsent,
        // held at status 0.
        sendHeld(a, "unsent");
        final Cursor c = MessagesTable.INSTANCE.queryByColumn(cs().database, rowId("200"));
        final List<Long> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(MessagesTable.INSTANCE.readId(c));
        }
        c.close();
        // A request for row 0's id gets no answer, because that message was already reported sent.
        server(ann.packet("mRr").put("eRMIdHolder", ann.seal(new JSONObject().put("rMId", ids.get(0)))));
        assertNull(sentOfType("m"));
        // A request for row 3's id resends it, because its report was held back and it never
        // reached status 1.
        server(ann.packet("mRr").put("eRMIdHolder", ann.seal(new JSONObject().put("rMId", ids.get(3)))));
        assertEquals("unsent", ann.open(sentOfType("m").getJSONObject("eMessage")).getString("content"));
    }

    /** M7: poke from the chat menu and from the contacts list ("p"); an incoming poke toasts in its open chat. */
    @Test
    public void pokeFromChatAndListAndReceiveInOpenChat() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final ActivityController<ChatActivity> open = chat("200");
        // The chat fragment handles the poke item itself. After pump the p packet goes to Ann and
        // the sent toast shows.
        assertTrue(fragment(open.get()).onOptionsItemSelected(new RoboMenuItem(R.id.action_poke)));
        pump();
        assertEquals("200", sentOfType("p").getString("to"));
        assertEquals(app.getString(R.string.toast_poke_sent), ShadowToast.getTextOfLatestToast());

        // An incoming p while Ann's chat is open only shows a toast; no notification tagged poke
        // is posted for her row id.
        server(ann.packet("p"));
        assertEquals(app.getString(R.string.toast_poked), ShadowToast.getTextOfLatestToast());
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification("poke", (int) rowId("200")));
        open.pause().stop().destroy();

        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        pump();
        final UserListFragment contacts = (UserListFragment) list.tabPages[1];
        final ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForChild(0, 0), rowId("200"));
        contacts.setUserVisibleHint(true);
        assertTrue(contacts.onContextItemSelected(contextItem(R.id.action_poke, info)));
        pump();
        assertEquals("200", sentOfType("p").getString("to"));
    }

    /** The system's ringtone player, which Robolectric lacks: it records whether the sound plays. */
    class PokeSound extends Ringtone {
        /**
         * playing follows play and stop, while plays counts every start. A replay right after a
         * stop therefore shows up even though playing ends up true again.
         */
        boolean playing;
        int plays;

        PokeSound() {
            super(app, false);
        }

        @Override
        public void play() {
            playing = true;
            plays++;
        }

        @Override
        public void stop() {
            playing = false;
        }
    }

    /** M7: a poke with no chat open gives a max-priority notification; its sound stops after 10 s, or when the notification is dismissed; a poke during the sound replays it afterwards. */
    @Test
    public void pokeNotificationSoundStopsAfterTenSecondsOrOnDismiss() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final PokeSound sound = new PokeSound();
        // The poke handling plays cs().pokeSound, so setting it to this recorder lets the test see
        // every play and stop call.
        cs().pokeSound = sound;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server(ann.packet("p"));
        final Notification n = shadowOf(nm).getNotification("poke", (int) rowId("200"));
        // With no chat open, the poke is notified under the tag poke and Ann's row id at max
        // priority, and the sound starts.
        assertEquals(NotificationCompat.PRIORITY_MAX, n.priority);
        assertEquals(app.getString(R.string.notification_poked), shadowOf(n).getContentText().toString());
        assertTrue(sound.playing);
        // Ten seconds of idling runs the timed stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(sound.playing);

        server(ann.packet("p"));
        assertTrue(sound.playing);
        // Sending the notification's deleteIntent acts as if the user dismissed it. After pump the
        // sound stops before its ten seconds are up.
        shadowOf(nm).getNotification("poke", (int) rowId("200")).deleteIntent.send();
        pump();
        assertFalse(sound.playing);

        // The third poke starts play 3. The fourth arrives one second later while the sound is
        // playing and does not restart it, so plays stays 3. At ten seconds the sound stops and
        // the waiting poke replays it as play 4. Ten seconds after that it stops for good.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        server(ann.packet("p"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server(ann.packet("p"));
        assertEquals(3, sound.plays);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(sound.playing);
        assertEquals(4, sound.plays);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(sound.playing);
    }

    /** Taps the contact at the given flat position of the contacts list. */
    static void tapContact(final UserListFragment contacts, final int position) {
        final ExpandableListView list = (ExpandableListView) contacts.getListView();
        // The click passes the row view, the flat position and the item id. In select or forward
        // mode it toggles the contact instead of opening a chat.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The contacts tab in select mode with its first two contacts checked. */
    UserListFragment checkFirstTwoContacts(final UserListActivity list) {
        pump();
        final UserListFragment contacts = (UserListFragment) list.tabPages[1];
        // Select mode is switched on from the options menu. Flat positions 1 and 2 are then the
        // first two contacts to check.
        assertTrue(contacts.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_select_mode)));
        pump();
        tapContact(contacts, 1);
        tapContact(contacts, 2);
        return contacts;
    }

    /** Presses OK on the ContactDialogFragment the activity shows. */
    ContactDialogFragment dialog(final android.support.v4.app.FragmentActivity a) {
        pump();
        // findFragmentByTag returns null when no dialog with that tag is attached. Callers use the
        // result directly, so a missing dialog fails with a NullPointerException.
        return (ContactDialogFragment) a.getSupportFragmentManager().findFragmentByTag("ContactDialogFragment");
    }

    void ok(final ContactDialogFragment d) {
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    /** The "bM" packets sent, each checked to be at most 2600 characters; answers member id to the texts it got. */
    Map<String, List<String>> broadcasts(final Peer... peers) throws Exception {
        final Map<String, List<String>> got = new TreeMap<>();
        for (JSONObject o : sent()) {
            if ("bM".equals(o.optString("type"))) {
                // The limit applies to the whole packet's JSON text, not to one message.
                assertTrue(o.toString().length() <= 2600);
                // members and eMessages are parallel arrays: entry i of eMessages is sealed for
                // the member at index i, so only that peer can open it.
                final JSONArray members = o.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    // Members with no matching Peer among the arguments are skipped, so they add
                    // nothing to the map.
                    for (Peer p : peers) {
                        if (p.userId.equals(members.getString(i))) {
                            final String text = p.open(o.getJSONArray("eMessages").getJSONObject(i)).getString("content");
                            // Each member's texts are kept in packet order. The TreeMap is keyed
                            // by user id, so got.size() counts the distinct recipients that were
                            // decoded.
                            got.computeIfAbsent(p.userId, k -> new ArrayList<>()).add(text);
                        }
                    }
                }
            }
        }
        return got;
    }

    /** M8: the checked messages of a chat are forwarded to the contacts checked in forward mode ("bM"). */
    @Test
    public void forwardCheckedMessagesToCheckedContacts() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final Peer bob = friend("300", "Bob");
        final Peer cat = friend("400", "Cat");
        receive(ann, 5, 5000, "first", 0, 0);
        receive(ann, 6, 6000, "second", 5, 5000);
        sent();
        final ChatActivity a = chat("200").get();
        final ChatFragment f = fragment(a);
        // Both of Ann's messages are checked in the list before the forward item is chosen.
        f.listView.setItemChecked(0, true);
        f.listView.setItemChecked(1, true);
        assertTrue(f.onOptionsItemSelected(new RoboMenuItem(R.id.action_forward_checked_messages)));
        pump();
        // Forwarding swaps the chat's R.id.fragment for a contact list in forward mode inside the
        // same activity.
        final UserListFragment forward = (UserListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(forward.forwardMode);
        // Flat positions 2 and 3 are Bob and Cat, and Ann is at 1, so Ann is not a recipient.
        tapContact(forward, 2);
        tapContact(forward, 3);
        assertTrue(forward.onOptionsItemSelected(new RoboMenuItem(R.id.action_forward_message_to_checked)));
        ok(dialog(a));
        final Map<String, List<String>> got = broadcasts(ann, bob, cat);
        assertEquals(2, got.size());
        assertEquals(Arrays.asList("first", "second"), got.get("300"));
        assertEquals(Arrays.asList("first", "second"), got.get("400"));
        // The forwarded texts are also stored in each recipient's chat as outgoing rows already at
        // status 1.
        assertEquals(Arrays.asList("0/1/first", "0/1/second"), messages("300"));
    }

    /** M8: a typed message goes to the contacts checked in select mode, long text in "bM" packets of at most 2600 characters. */
    @Test
    public void broadcastTypedMessageToCheckedContacts() throws Exception {
        signedIn();
        final Peer bob = friend("300", "Bob");
        final Peer cat = friend("400", "Cat");
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        final UserListFragment contacts = checkFirstTwoContacts(list);
        assertTrue(contacts.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_broadcast_message)));
        final ContactDialogFragment d = dialog(list);
        final StringBuilder text = new StringBuilder();
        // The text is 2000 one-byte letters, a to z repeating. The test expects it to reach each
        // member in exactly two bM parts, each packet within 2600 characters.
        for (int i = 0; i < 2000; i++) {
            text.append((char) ('a' + i % 26));
        }
        ((EditText) d.getDialog().findViewById(R.id.input_message)).setText(text);
        ok(d);
        final Map<String, List<String>> got = broadcasts(bob, cat);
        assertEquals(2, got.get("300").size());
        // Joining the two parts in order must give back the whole text, so nothing is lost or
        // repeated at the cut.
        assertEquals(text.toString(), got.get("300").get(0) + got.get("300").get(1));
        assertEquals(text.toString(), got.get("400").get(0) + got.get("400").get(1));
        // Each part is stored as its own outgoing row in Cat's chat, which gives two rows.
        assertEquals(2, messages("400").size());
    }

    /** M9: tapping a bubble checks it, select all checks every row, copy takes the reply form, delete drops the checked rows. */
    @Test
    public void selectCopyAndDeleteCheckedMessages() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        receive(ann, 5, 5000, "a1", 0, 0);
        receive(ann, 6, 6000, "a2", 5, 5000);
        final ChatActivity a = chat("200").get();
        final ChatFragment f = fragment(a);
        input(a).setText("mine");
        a.findViewById(R.id.button_send).performClick();
        pump();
        // The rows are: 0 a1 and 1 a2 (incoming), and 2 mine (outgoing).
        assertEquals(3, f.listView.getCount());

        // A click on the bubble's content view checks that row, so only row 1 is checked.
        f.listView.getChildAt(1).findViewById(R.id.content).performClick();
        assertEquals(1, f.listView.getCheckedItemCount());
        assertTrue(f.listView.isItemChecked(1));
        assertTrue(f.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all_messages)));
        assertEquals(3, f.listView.getCheckedItemCount());
        // Copy writes each checked row as one line in list order, incoming rows prefixed with >
        // and outgoing rows with <, and then unchecks every row.
        assertTrue(f.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy_checked_messages)));
        final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(">a1\n>a2\n<mine", clipboard.getText().toString());
        assertEquals(0, f.listView.getCheckedItemCount());

        // Delete with nothing checked only shows the nothing-selected toast and removes no row.
        assertTrue(f.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_checked_messages)));
        assertEquals(app.getString(R.string.toast_nothing_selected), ShadowToast.getTextOfLatestToast());
        f.listView.setItemChecked(1, true);
        f.listView.setItemChecked(2, true);
        // Deleting rows 1 and 2 leaves only a1, both in the list and in the table.
        assertTrue(f.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_checked_messages)));
        assertEquals(1, f.listView.getCount());
        assertEquals(1, messages("200").size());
        // substring(4) skips the type/status/ prefix, which is four characters when the status is
        // a single digit.
        assertEquals("a1", messages("200").get(0).substring(4));
    }

    /** M9: "go to unread" brings the first unread message into view; search counts the matches and steps to the next and previous ones. */
    @Test
    public void goToFirstUnreadAndSearchInChat() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        receive(ann, 5, 5000, "unread", 0, 0);
        // Each send gets a freshly loaded FriendRow. note 0 to note 19 are stored after unread, as
        // rows 1 to 20.
        for (int i = 0; i < 20; i++) {
            final al.bts.eagle.database.FriendRow row = new al.bts.eagle.database.FriendRow(FriendsTable.instance);
            row.loadFirst(FriendsTable.instance.queryById(cs().database, rowId("200")));
            cs().sendRoomMessages(row, "note " + i);
        }
        sent();
        final ChatActivity a = chat("200").get();
        final ChatFragment f = fragment(a);
        // Scrolling to row 20 moves the unread row 0 out of view, so go-to-unread has to scroll
        // back.
        f.listView.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.listView.getFirstVisiblePosition() > 0);
        assertTrue(f.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_to_unread)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, f.listView.getFirstVisiblePosition());

        assertTrue(f.onOptionsItemSelected(new RoboMenuItem(R.id.action_search)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_bar).getVisibility());
        ((EditText) a.findViewById(R.id.search_query)).setText("note 1");
        shadowOf(Looper.getMainLooper()).idle();
        final TextView count = (TextView) a.findViewById(R.id.search_count);
        // note 1 matches note 1 and note 10 to note 19, which makes 11 matches. The first is at
        // row 2, because note 0 is row 1.
        assertEquals("11 matches", count.getText().toString());
        assertEquals(2, f.listView.getFirstVisiblePosition());  // "note 1"
        a.findViewById(R.id.button_down).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, f.listView.getFirstVisiblePosition());  // "note 10", the first match below the view
        // Stepping up from note 10 goes back to the previous match, note 1 at row 2.
        a.findViewById(R.id.button_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, f.listView.getFirstVisiblePosition());
        ((EditText) a.findViewById(R.id.search_query)).setText("nowhere");
        // A query with no match shows 0 matches, and stepping down then shows the not-found toast.
        assertEquals("0 matches", count.getText().toString());
        a.findViewById(R.id.button_down).performClick();
        assertEquals(app.getString(R.string.label_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** The active chats list's user ids, top down. */
    static List<String> activeChats(final ActiveChatsFragment chats) {
        final List<String> ids = new ArrayList<>();
        final ListView list = chats.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is the adapter's cursor at that row, read for its user id, which gives the
            // order the list shows.
            ids.add(FriendsTable.instance.getUserId((Cursor) list.getItemAtPosition(i)));
        }
        return ids;
    }

    boolean chatMenu(final ActiveChatsFragment chats, final String userId, final int itemId) {
        final ListView list = chats.getListView();
        // The row is found by user id, so its position stays correct after other chats leave the
        // list.
        final int position = activeChats(chats).indexOf(userId);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        return chats.onContextItemSelected(contextItem(itemId, info));
    }

    /** M10: one chat, the checked chats and all chats are cleared (they stay listed) or deleted (they leave the list). */
    @Test
    public void clearAndDeleteChatsFromActiveChatsTab() throws Exception {
        signedIn();
        final String[] ids = {"200", "300", "400", "500", "600"};
        final String[] names = {"Ann", "Bob", "Cat", "Dan", "Eve"};
        for (int i = 0; i < ids.length; i++) {
            final Peer peer = friend(ids[i], names[i]);
            chat(ids[i]).pause().stop().destroy();  // seen once: no longer marked as a new friend
            // Each friend then gets one message, in order from 200 to 600, so 600's chat is the
            // newest.
            receive(peer, 5, 5000, "hi from " + names[i], 0, 0);
        }
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        pump();
        final ActiveChatsFragment chats = (ActiveChatsFragment) list.tabPages[0];
        assertEquals(Arrays.asList("600", "500", "400", "300", "200"), activeChats(chats));  // newest first

        // Clear asks for confirmation first. After OK the chat's messages are gone and the toast
        // confirms it.
        assertTrue(chatMenu(chats, "200", R.id.action_clear_chat));
        ok(dialog(list));
        assertEquals(app.getString(R.string.toast_chat_cleared), ShadowToast.getTextOfLatestToast());
        assertTrue(messages("200").isEmpty());
        assertTrue(chatMenu(chats, "300", R.id.action_delete_chat));
        ok(dialog(list));
        assertTrue(messages("300").isEmpty());
        // A cleared chat stays listed, as 200 does, while the deleted 300 is gone.
        assertEquals(Arrays.asList("600", "500", "400", "200"), activeChats(chats));

        assertTrue(chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_select_mode)));
        pump();
        final ListView rows = chats.getListView();
        final int cat = activeChats(chats).indexOf("400");
        // In select mode the tap on Cat's row checks it instead of opening the chat.
        rows.performItemClick(rows.getChildAt(cat), cat, rows.getItemIdAtPosition(cat));
        assertTrue(chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_checked_chats)));
        ok(dialog(list));
        assertTrue(messages("400").isEmpty());
        // Only the checked chat is cleared; Dan's one message is still there.
        assertEquals(1, messages("500").size());
        assertTrue(chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_checked_chats)));
        ok(dialog(list));
        // Deleting the checked chats drops Cat, which is still checked from the clear step.
        assertEquals(Arrays.asList("600", "500", "200"), activeChats(chats));

        assertTrue(chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_all_chats)));
        ok(dialog(list));
        assertTrue(messages("500").isEmpty());
        // Clear all empties every chat but leaves all three listed. Delete all then leaves the
        // list empty.
        assertEquals(Arrays.asList("600", "500", "200"), activeChats(chats));
        assertTrue(chats.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_all_chats)));
        ok(dialog(list));
        assertTrue(activeChats(chats).isEmpty());
    }

    /** Changes a preference while the settings screen is open, as the user does there. */
    static void setting(final Context c, final int key, final Object value) {
        final android.content.SharedPreferences.Editor e = android.preference.PreferenceManager.getDefaultSharedPreferences(c).edit();
        // Any value that is not a Boolean is cast to String, so another type fails with a
        // ClassCastException.
        if (value instanceof Boolean) {
            e.putBoolean(c.getString(key), (Boolean) value);
        } else {
            e.putString(c.getString(key), (String) value);
        }
        // commit writes synchronously, so the new value is in place before the next packet
        // arrives.
        e.commit();
    }

    /** M11: message, request and room notifications follow the settings: on/off, sound, vibrate mode, room sound and vibrate, icon. */
    @Test
    public void notificationsFollowSettings() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final int annId = (int) rowId("200");
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The settings activity stays open until the room part of the test, so each preference
        // change reaches it while it is running.
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        receive(ann, 5, 5000, "default", 0, 0);
        Notification n = shadowOf(nm).getNotification(annId);
        // With the default settings the notification has the own icon, the default vibration flag
        // and the default sound URI from resources.
        assertEquals(R.drawable.ic_stat_own, n.icon);
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals(Uri.parse(app.getString(R.string.pref_default_notification_sound)), n.sound);

        // Vibrate mode 1 replaces the default vibration flag with the pattern 100, 300, 100, 300
        // ms, and the icon setting switches to the generic icon.
        setting(app, R.string.key_notification_vibrate, "1");
        setting(app, R.string.key_notification_icon, true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        receive(ann, 6, 6000, "pattern", 5, 5000);
        n = shadowOf(nm).getNotification(annId);
        assertEquals(R.drawable.ic_stat_generic, n.icon);
        assertTrue(Arrays.equals(new long[]{100, 300, 100, 300}, n.vibrate));
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);

        setting(app, R.string.key_notification_vibrate, "2");
        // With vibrate mode 2 and an empty sound setting, the next notification has no sound, no
        // pattern and no default vibration.
        setting(app, R.string.key_notification_sound, "");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        final Peer stranger = new Peer("300");
        // The stranger's r0, with a public key, hash and packet id, creates a Friends row for 300,
        // so rowId finds the new request.
        server(stranger.packet("r0").put("publicKeyY", stranger.y().toString()).put("hash", "h").put("packetId", "r0-1"));
        n = shadowOf(nm).getNotification((int) rowId("300"));
        assertEquals(app.getString(R.string.notification_new_request), shadowOf(n).getContentText().toString());
        assertNull(n.sound);
        assertNull(n.vibrate);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);

        // With notifications off, Ann's next message posts nothing. cancelAll clears the earlier
        // notifications first, so size() counts only new posts.
        setting(app, R.string.key_notification, false);
        nm.cancelAll();
        receive(ann, 7, 7000, "quiet", 6, 6000);
        assertEquals(0, shadowOf(nm).size());
        setting(app, R.string.key_notification, true);

        // a room packet while the database is closed: the room sound and vibrate settings apply
        setting(app, R.string.key_notification_vibrate, "0");
        setting(app, R.string.key_notification_sound, app.getString(R.string.pref_default_notification_sound));
        setting(app, R.string.key_room_notification_sound, false);
        setting(app, R.string.key_room_notification_vibrate, false);
        settings.pause().stop();
        final SecureChannel own = keys();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        app.sendBroadcast(new Intent(app, MyBroadcastReceiver.class).setAction("reset_alarm"));
        pump();
        assertNull(cs().database);
        // A roMM packet is pushed while the database is closed. With both room settings off, the
        // notification at -1 has no sound and no vibration flag.
        final android.os.Bundle room = own.encryptToBundle(new JSONObject().put("type", "roMM"));
        room.putString("5", "3");
        push(room);
        n = shadowOf(nm).getNotification(-1);
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        setting(app, R.string.key_room_notification_sound, true);
        setting(app, R.string.key_room_notification_vibrate, true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // The same push with both room settings on gives a sound and the default vibration flag.
        push(room);
        n = shadowOf(nm).getNotification(-1);
        assertNotNull(n.sound);
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
    }

    /** M3 rules: a stranger's "m" is refused with "mnd"; a missing message that comes late fills its gap; a repeat of a read message answers "mr" again. */
    @Test
    public void receiveRulesStrangerLateMessageAndRepeatOfReadOne() throws Exception {
        signedIn();
        final Peer stranger = new Peer("900");
        // The answer is an mnd addressed to 900 that quotes the packet id s1, and nothing is
        // stored in that chat.
        server(stranger.packet("m").put("packetId", "s1").put("eMessage", new JSONObject().put("2", "x").put("3", "y")));
        final JSONObject mnd = sentOfType("mnd");
        assertEquals("900", mnd.getString("to"));
        assertEquals("s1", mnd.getString("packetId"));
        assertTrue(messages("900").isEmpty());

        final Peer ann = friend("200", "Ann");
        receive(ann, 7, 7000, "second", 6, 6000);
        // Message 7 arrives first and leaves an empty row for 6. When 6 arrives it fills that row,
        // so the chat reads first then second, with no empty row.
        receive(ann, 6, 6000, "first", 0, 0);
        assertEquals(Arrays.asList("1/0/first", "1/0/second"), messages("200"));
        sent();

        final ActivityController<ChatActivity> open = chat("200");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cs().messageReadTime + 10));
        open.pause().stop().destroy();
        // After the read time and leaving the chat, both rows are at 2.
        assertEquals(Arrays.asList("1/2/first", "1/2/second"), messages("200"));
        sent();
        // A repeat of 7, which is already read, adds no row but sends mr naming 7 again.
        receive(ann, 7, 7000, "second", 6, 6000);
        assertEquals(2, messages("200").size());
        final JSONObject mr = sentOfType("mr");
        assertEquals(7, ann.open(mr.getJSONObject("eRMIdsHolder")).getJSONArray("rMIds").getLong(0));
    }

    /** M4/M5 rules: read ids ride along with the next message both ways ("rMIds"); a late "mnd" or "mdS" does not undo a later state. */
    @Test
    public void readIdsRideAlongAndStatesDoNotGoBack() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        receive(ann, 5, 5000, "question", 0, 0);
        final ChatActivity a = chat("200").get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cs().messageReadTime + 10));
        sent();
        // Ann's question has already been read and is at 2, while the answer is held at status 0.
        final String packet = sendHeld(a, "answer");
        assertEquals("1/2/question", messages("200").get(0));

        final Cursor c = MessagesTable.INSTANCE.queryByColumn(cs().database, rowId("200"));
        c.moveToLast();
        final long mine = MessagesTable.INSTANCE.readId(c);
        c.close();
        // Ann's next m carries rMIds with the id of our answer, which takes it straight to status
        // 3 without any md or mr.
        server(ann.packet("m").put("packetId", "s6").put("eMessage", ann.seal(
                ChatService.buildMessageJson(6, 5, 5000, 6000, "thanks").put("rMIds", new JSONArray().put(String.valueOf(mine))))));
        assertEquals("0/3/answer", messages("200").get(1));
        // The late mnd and mdS for the answer's packet leave it at 3.
        server(ann.packet("mnd").put("packetId", packet));
        server(ann.packet("mdS").put("packetId", packet));
        assertEquals("0/3/answer", messages("200").get(1));
    }

    /** M8 rule: a checked contact that is not verified is left out of a broadcast, with its toast. */
    @Test
    public void broadcastLeavesOutUnverifiedContact() throws Exception {
        signedIn();
        final Peer bob = friend("300", "Bob");
        // Gus (700) is added only as a friend request. Bob and Gus are the first two contacts, so
        // both get checked.
        cs().addFriendRequest("700", "Gus", 1, "");
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        final UserListFragment contacts = checkFirstTwoContacts(list);
        assertEquals(2, contacts.selectedIds.size());
        assertTrue(contacts.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_broadcast_message)));
        final ContactDialogFragment d = dialog(list);
        // Opening the dialog leaves Gus out with the invalid-contact toast, and the label lists
        // only Bob.
        assertEquals(app.getString(R.string.toast_invalid_contact), ShadowToast.getTextOfLatestToast());
        assertEquals("Bob", ((TextView) d.getDialog().findViewById(R.id.label_selected_contacts)).getText().toString());
        ((EditText) d.getDialog().findViewById(R.id.input_message)).setText("hello all");
        ok(d);
        // Gus's Peer is decoded as well, so the single key in got shows that nothing reached 700.
        final Map<String, List<String>> got = broadcasts(bob, new Peer("700"));
        assertEquals(1, got.size());
        assertEquals(Arrays.asList("hello all"), got.get("300"));
    }
}
