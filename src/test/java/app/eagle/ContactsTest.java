package app.eagle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.GroupRow;
import al.bts.eagle.database.GroupsTable;
import al.bts.eagle.database.ReceivedRequestsTable;
import al.bts.eagle.database.RowNotFoundException;
import al.bts.eagle.database.SentRequestsTable;
import al.bts.eagle.dialog.ContactDialogFragment;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends Harness {
    UserListActivity list;

    /** Signed in, with the contact list screen running. */
    UserListActivity screen() throws Exception {
        signedIn();
        list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        pump();
        return list;
    }

    ContactDialogFragment dialog(final int action, final Bundle args) {
        final ContactDialogFragment f = new ContactDialogFragment();
        f.runAction(action, args, list);
        pump();
        return f;
    }

    void type(final ContactDialogFragment f, final int id, final String text) {
        ((TextView) f.getDialog().findViewById(id)).setText(text);
    }

    void ok(final ContactDialogFragment f) {
        ((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
    }

    FriendRow row(final String userId) {
        final FriendRow r = new FriendRow(FriendsTable.instance);
        try {
            r.loadFirst(FriendsTable.instance.queryByUserId(cs().database, userId));
        } catch (RowNotFoundException e) {
            return null;
        }
        return r;
    }

    String groupName(final long id) {
        final GroupRow g = new GroupRow(GroupsTable.instance);
        g.loadFirst(GroupsTable.instance.queryById(cs().database, id));
        return g.getName();
    }

    static List<String> types(final List<JSONObject> packets) {
        final List<String> out = new java.util.ArrayList<>();
        for (JSONObject o : packets) {
            out.add(o.optString("type"));
        }
        return out;
    }

    int count(final Cursor c) {
        final int n = c.getCount();
        c.close();
        return n;
    }


    /** The texts of the notifications shown. */
    java.util.List<String> notices() {
        final java.util.List<String> out = new java.util.ArrayList<>();
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            out.add(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        return out;
    }

    /** A request ("r0") from the peer, its hash made with the given secret. */
    void request(final Peer peer, final String secret, final String packetId) throws Exception {
        server(peer.packet("r0").put("publicKeyY", peer.y().toString()).put("packetId", packetId)
                .put("hash", SecureChannel.hashBase64(secret + peer.y())));
    }

    Bundle friendArgs(final String userId) {
        final Bundle b = new Bundle();
        b.putLong("friendId", row(userId).getId());
        return b;
    }

    /** C1: the add dialog adds a contact into a new group; with a secret "r0" goes out and the secret is kept. */
    @Test
    public void addContactFromDialog() throws Exception {
        screen();
        ContactDialogFragment f = dialog(R.id.action_add_friend, new Bundle());
        ok(f);
        assertEquals(app.getString(R.string.toast_userId_empty), ShadowToast.getTextOfLatestToast());
        assertNotNull(f.getDialog());

        type(f, R.id.input_userId, "200");
        type(f, R.id.input_givenName, "Ann");
        final Spinner groups = f.getDialog().findViewById(R.id.input_group_spinner);
        groups.setSelection(groups.getCount() - 1);   // "new group"
        pump();
        type(f, R.id.input_new_group_name, "Work");
        ((CheckBox) f.getDialog().findViewById(R.id.input_send_request)).setChecked(true);
        type(f, R.id.input_secret, "s3cret");
        ok(f);

        assertEquals(app.getString(R.string.toast_request_sent), ShadowToast.getTextOfLatestToast());
        final FriendRow ann = row("200");
        assertEquals("Ann", ann.getGivenName());
        assertEquals("Work", groupName(ann.getGroupId()));
        assertEquals(1, (int) ann.getStatus());
        final JSONObject r0 = sentOfType("r0");
        assertEquals("200", r0.getString("to"));
        assertTrue(SecureChannel.verifyHash("s3cret" + keys().getPublicValue(), r0.getString("hash")));
        assertEquals(1, count(SentRequestsTable.INSTANCE.queryByColumn(cs().database, ann.getId())));
    }

    /** C2: an "r0" from an unknown user is kept as a request and notified; one matching a kept secret verifies the friend. */
    @Test
    public void requestArrives() throws Exception {
        signedIn();
        request(new Peer("300"), "their secret", "p1");
        final FriendRow stranger = row("300");
        assertEquals(0, (int) stranger.getStatus());
        assertEquals(2, (int) stranger.getAttentionR());
        assertEquals(1, count(ReceivedRequestsTable.INSTANCE.queryByColumn(cs().database, stranger.getId())));
        assertTrue(notices().contains(app.getString(R.string.notification_new_request)));

        final Peer bob = new Peer("400");
        cs().addFriendRequest("400", "Bob", 1, "shared");
        sent();
        request(bob, "shared", "p2");
        final FriendRow friend = row("400");
        assertEquals(2, (int) friend.getStatus());
        assertArrayEquals(bob.key().getEncoded(), friend.getAesKeyBlob());
        final List<JSONObject> out = sent();
        assertTrue(types(out).containsAll(Arrays.asList("fsU", "r1")));
        assertTrue(notices().contains(app.getString(R.string.notification_friend_verified)));
        assertEquals(0, count(SentRequestsTable.INSTANCE.queryByColumn(cs().database, friend.getId())));
    }

    /** C3: the verify dialog refuses a wrong secret and verifies with the right one, sending "r1". */
    @Test
    public void verifyRequestWithSecret() throws Exception {
        screen();
        final Peer carl = new Peer("500");
        request(carl, "open sesame", "p1");
        ContactDialogFragment f = dialog(R.id.action_verify_friend, friendArgs("500"));
        type(f, R.id.input_givenName, "Carl");
        type(f, R.id.input_secret, "wrong");
        ok(f);
        assertEquals(app.getString(R.string.toast_verification_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) row("500").getStatus());
        assertNull(sentOfType("r1"));

        type(f, R.id.input_secret, "open sesame");
        ok(f);
        assertEquals(app.getString(R.string.toast_verified), ShadowToast.getTextOfLatestToast());
        final FriendRow carlRow = row("500");
        assertEquals(2, (int) carlRow.getStatus());
        assertEquals("Carl", carlRow.getGivenName());
        assertArrayEquals(carl.key().getEncoded(), carlRow.getAesKeyBlob());
        final JSONObject r1 = sentOfType("r1");
        assertTrue(SecureChannel.verifyHash("open sesame" + keys().getPublicValue(), r1.getString("hash")));
    }

    /** C4: a request with a secret goes to an existing contact and the secret is kept. */
    @Test
    public void sendRequestToContact() throws Exception {
        screen();
        cs().addFriendRequest("600", "Dora", 1, "");
        final ContactDialogFragment f = dialog(R.id.action_send_friend_request, friendArgs("600"));
        assertEquals("600", ((TextView) f.getDialog().findViewById(R.id.input_userId)).getText().toString());
        type(f, R.id.input_secret, "hello");
        ok(f);
        assertEquals(app.getString(R.string.toast_request_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("600", sentOfType("r0").getString("to"));
        assertEquals(1, count(SentRequestsTable.INSTANCE.queryByColumn(cs().database, row("600").getId())));
    }

    /** C5: discarding drops the received requests, the attention mark and the notification. */
    @Test
    public void discardRequests() throws Exception {
        screen();
        request(new Peer("700"), "x", "p1");
        final ContactDialogFragment f = dialog(R.id.action_discard_requests, friendArgs("700"));
        ok(f);
        final FriendRow r = row("700");
        assertEquals(0, (int) r.getAttentionR());
        assertEquals(0, count(ReceivedRequestsTable.INSTANCE.queryByColumn(cs().database, r.getId())));
        assertTrue(notices().isEmpty());
    }
}
