package app.eagle;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.MessagesTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends Harness {

    /** The friend's row id in Friends. */
    long rowId(final String userId) {
        final Cursor c = FriendsTable.instance.queryByUserId(cs().database, userId);
        try {
            assertTrue(c.moveToNext());
            return FriendsTable.instance.readId(c);
        } finally {
            c.close();
        }
    }

    /** The chat's messages as "type/status/content" strings, oldest first. */
    List<String> messages(final String userId) {
        final List<String> out = new ArrayList<>();
        final Cursor c = MessagesTable.INSTANCE.queryByColumn(cs().database, rowId(userId));
        while (c.moveToNext()) {
            out.add(MessagesTable.INSTANCE.getType(c) + "/" + MessagesTable.INSTANCE.getStatus(c) + "/"
                    + MessagesTable.INSTANCE.getContent(c));
        }
        c.close();
        return out;
    }

    /** A message "m" from the peer, as the server forwards it. */
    void receive(final Peer peer, final long id, final long time, final String text, final long prevId,
            final long prevTime) throws Exception {
        server(peer.packet("m").put("packetId", "s" + id)
                .put("eMessage", peer.seal(ChatService.buildMessageJson(id, prevId, prevTime, time, text))));
    }

    /** ChatActivity started by the given intent, as opened from inside the app (not task root). */
    ActivityController<ChatActivity> chat(final Intent intent) {
        final ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent);
        shadowOf(c.get()).setIsTaskRoot(false);
        c.setup();
        pump();
        return c;
    }

    ActivityController<ChatActivity> chat(final String userId) {
        return chat(new Intent(app, ChatActivity.class).putExtra("id", rowId(userId)));
    }

    static ChatFragment fragment(final ChatActivity a) {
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
        final ExpandableListView contacts = (ExpandableListView) list.tabPages[1].getListView();
        contacts.performItemClick(contacts.getChildAt(1), 1, contacts.getItemIdAtPosition(1));
        final Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(rowId("200"), opened.getLongExtra("id", 0));

        final ActivityController<ChatActivity> first = chat(opened);
        assertEquals("Ann", first.get().getTitle().toString());
        input(first.get()).setText("half a thought");
        first.pause().stop().destroy();

        final UserListActivity list2 = Robolectric.buildActivity(UserListActivity.class).setup().get();
        pump();
        final ListView active = list2.tabPages[0].getListView();
        assertEquals(1, active.getAdapter().getCount());
        active.performItemClick(active.getChildAt(0), 0, active.getItemIdAtPosition(0));
        final ChatActivity again = chat(shadowOf(list2).getNextStartedActivity()).get();
        assertEquals("half a thought", input(again).getText().toString());
    }

    /** M2: button, IME send and Enter (setting off) send "m"; the stand-in's report marks it sent; an empty text sends nothing. */
    @Test
    public void sendFromChatByButtonImeAndEnter() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final ChatActivity a = chat("200").get();

        input(a).setText("");
        a.findViewById(R.id.button_send).performClick();
        assertTrue(sent().isEmpty());

        input(a).setText("hello");
        a.findViewById(R.id.button_send).performClick();
        final JSONObject m = sentOfType("m");
        assertEquals("200", m.getString("to"));
        assertEquals("hello", ann.open(m.getJSONObject("eMessage")).getString("content"));
        assertEquals("0/1/hello", messages("200").get(0));
        assertEquals("", input(a).getText().toString());

        input(a).setText("by ime");
        input(a).onEditorAction(EditorInfo.IME_ACTION_SEND);
        pump();
        input(a).setText("by enter");
        input(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        pump();
        assertEquals(3, messages("200").size());
        assertEquals("0/1/by enter", messages("200").get(2));

        cs().enterKeySends = true;  // "Enter key adds a new line"
        input(a).setText("new line");
        input(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        pump();
        assertEquals(3, messages("200").size());
    }

    /** M2: a text over 1300 UTF-8 bytes goes as several parts of at most 1300 bytes, in order. */
    @Test
    public void longTextGoesInParts() throws Exception {
        signedIn();
        final Peer ann = friend("200", "Ann");
        final ChatActivity a = chat("200").get();
        final StringBuilder text = new StringBuilder();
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
        receive(ann, 5, 5000, "hi there", 4, 4000);
        receive(ann, 5, 5000, "hi there", 4, 4000);
        final List<String> stored = messages("200");
        assertEquals(2, stored.size());
        assertEquals("1/0/null", stored.get(0));
        assertEquals("1/0/hi there", stored.get(1));
        final List<JSONObject> out = sent();
        boolean asked = false;
        for (JSONObject o : out) {
            if ("mRr".equals(o.optString("type"))) {
                assertEquals(4, ann.open(o.getJSONObject("eRMIdHolder")).getLong("rMId"));
                asked = true;
            }
        }
        assertTrue(asked);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification n = shadowOf(nm).getNotification((int) rowId("200"));
        assertNotNull(n);
        assertEquals("Ann", shadowOf(n).getContentTitle().toString());
    }
}
