/*
 * Robolectric tests for room (group) features: rooms are created, joined, managed, left and
 * messaged through the app's activities, dialog fragments and context menus. Each test signs in,
 * adds verified friends, then plays a scenario. Packets are fed in through server(...). The test
 * checks what sentOfType and sent return, and what FriendsTable and RoomMemberTable now hold. The
 * helpers at the top open dialogs by action id and press their positive button. They also fake the
 * long-press context menu, read list columns and build sealed room invitations. Steps within a
 * test depend on earlier ones; for example, a room must exist before echo or member actions.
 */
package app.eagle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.RoomMemberTable;
import al.bts.eagle.dialog.ContactDialogFragment;
import al.bts.eagle.dialog.RoomDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RobolectricTestRunner supplies Android framework classes on the JVM, so activities, fragments,
 * toasts and notifications can be created and inspected directly.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest extends Harness {

    // ---- area helpers ----

    FriendRow row(final String userId) {
        // Rooms and contacts share FriendsTable, so this loads either kind by its user id, for
        // example "201" or "r55-201", taking the first row the query returns.
        final FriendRow r = new FriendRow(FriendsTable.instance);
        r.loadFirst(FriendsTable.instance.queryByUserId(cs().database, userId));
        return r;
    }

    /**
     * True when at least one FriendsTable row has this user id; tests use it to see whether a room
     * row was stored or deleted.
     */
    boolean exists(final String userId) {
        final Cursor c = FriendsTable.instance.queryByUserId(cs().database, userId);
        try {
            return c.moveToNext();
        } finally {
            // Closing in finally releases the cursor even if moveToNext throws.
            c.close();
        }
    }

    UserListActivity userList() {
        // setup() drives the activity through create, start and resume, so its views and fragments
        // exist before a test touches them.
        return Robolectric.buildActivity(UserListActivity.class).setup().get();
    }

    <T extends DialogFragment> T shown(final FragmentActivity a, final Class<T> type) {
        // pump() runs first so a dialog shown by the preceding call is committed before the
        // lookup. The tag searched is the fragment's simple class name. If none is showing,
        // findFragmentByTag gives null and cast keeps it null; createRoomRules relies on this.
        pump();
        return type.cast(a.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    ContactDialogFragment contactDialog(final FragmentActivity a, final int action, final android.os.Bundle args) {
        // runAction is called on a throwaway instance; the fragment actually shown is fetched
        // again by tag, since it may be another instance.
        new ContactDialogFragment().runAction(action, args, a);
        return shown(a, ContactDialogFragment.class);
    }

    RoomDialogFragment roomDialog(final FragmentActivity a, final int action, final android.os.Bundle args) {
        new RoomDialogFragment().runAction(action, args, a);
        return shown(a, RoomDialogFragment.class);
    }

    void ok(final DialogFragment f) {
        ((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
    }

    /**
     * Turns user ids into FriendsTable row ids, which is what the dialogs read from "friendIds".
     * For example, friendIds("201", "202") holds the two rows' database ids, not 201 and 202.
     */
    android.os.Bundle friendIds(final String... userIds) {
        final long[] ids = new long[userIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = row(userIds[i]).getId();
        }
        final android.os.Bundle b = new android.os.Bundle();
        b.putLongArray("friendIds", ids);
        return b;
    }

    /**
     * Single row id under "friendId", the form the room-members and delete actions read.
     */
    android.os.Bundle friendId(final long id) {
        final android.os.Bundle b = new android.os.Bundle();
        b.putLong("friendId", id);
        return b;
    }

    /** Creates a room named name from the given contacts through the create-room dialog; returns its "roAM". */
    JSONObject createRoom(final FragmentActivity a, final String name, final String... members) throws Exception {
        // Opens the create-room dialog with the checked contacts, types the room name, confirms,
        // then returns the most recent "roAM" the app sent.
        final ContactDialogFragment d = contactDialog(a, R.id.action_create_room, friendIds(members));
        ((TextView) d.getDialog().findViewById(R.id.input_givenName)).setText(name);
        ok(d);
        return sentOfType("roAM");
    }

    /**
     * The server echoes the owner's "roAM" back, as it hands it to every member: one "eMessage" of the
     * "eMessages" each. With its eFriendInfo the room is then verified (status 2).
     */
    void echo(final JSONObject roAM) throws Exception {
        // The round trip through toString works on a copy, so the caller's roAM keeps its
        // "eMessages" for later use; "from" is set to the own id.
        final JSONObject p = new JSONObject(roAM.toString()).put("from", ME);
        // remove() runs before put(), so "eMessages" is gone and "eMessage" takes the first sealed
        // entry read from the untouched roAM. If there was no array, put with null leaves
        // "eMessage" absent.
        server(p.put("eMessage", p.remove("eMessages") instanceof JSONArray ? roAM.getJSONArray("eMessages").get(0) : null));
        // The returned list is dropped; the echo's own outgoing packets are not examined.
        sent();
    }

    ListView list(final DialogFragment f) {
        return (ListView) f.getDialog().findViewById(android.R.id.list);
    }

    /**
     * Builds each row view from the adapter, with no view to reuse, and reads the text of the view
     * with the given id. With members Ann and Bob and id givenName, for example, the result is
     * ["Ann", "Bob"].
     */
    List<String> column(final ListView l, final int id) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            final View v = l.getAdapter().getView(i, null, l);
            out.add(((TextView) v.findViewById(id)).getText().toString());
        }
        return out;
    }

    /** The context menu the dialog builds for the long-pressed row at position. */
    RoboMenu contextMenu(final DialogFragment f, final int position) {
        // RoboMenu implements Menu but not ContextMenu, so a dynamic proxy adds the missing
        // interface.
        final RoboMenu menu = new RoboMenu(app);
        // Methods declared on ContextMenu itself, such as header setters, return the proxy so
        // chained calls keep working. Every Menu method, such as add and findItem, goes to the
        // RoboMenu, so the items the fragment adds can be inspected afterwards.
        final ContextMenu proxy = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (p, m, args) ->
                        m.getDeclaringClass() == ContextMenu.class ? p : m.invoke(menu, args));
        final ListView l = list(f);
        // The menu info carries the row view, its position and the adapter item id, as a real long
        // press would.
        f.onCreateContextMenu(proxy, l, new AdapterView.AdapterContextMenuInfo(
                l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position)));
        return menu;
    }

    void click(final RoboMenu menu, final int titleId) {
        // Items are found by their visible title, so the string resource must match what the
        // fragment added.
        menu.findMenuItem(app.getString(titleId)).click();
        pump();
    }

    SecretKey key(final JSONObject sealed, final Peer member) throws Exception {
        // The peer opens the sealed JSON with its own key. The "key" field is Base64 with flags 0
        // (DEFAULT), and its decoded bytes become an AES key. Tests compare these keys with
        // assertEquals to prove that every member received the same room key.
        return SecureChannel.toAesKey(Base64.decode(member.open(sealed).getString("key"), 0));
    }

    int memberStatus(final long roomId, final String member) {
        final Cursor c = RoomMemberTable.INSTANCE.queryByMember(cs().database, roomId, member);
        try {
            // -99 means no member row. It stays apart from the statuses the tests expect: 1
            // invited, 2 joined, -1 marked for removal.
            return c.moveToNext() ? RoomMemberTable.INSTANCE.getStatus(c) : -99;
        } finally {
            c.close();
        }
    }

    /** A room "r55-<owner>" invitation from its owner, sealed as handleRoomInvite reads it. */
    JSONObject invite(final Peer owner, final String room, final SecretKey roomKey, final String name,
                      final String... members) throws Exception {
        // The same member array goes both into the plain packet and into the encrypted room info.
        final JSONArray m = new JSONArray();
        for (String s : members) {
            m.put(s);
        }
        // The packet is of type "roA" and addressed to the own id. "eRoomInfo" holds name and
        // members encrypted with the room key. "eMessage" holds the room key sealed by the sending
        // peer.
        return owner.packet("roA").put("room", room).put("members", m).put("to", ME)
                .put("eRoomInfo", SecureChannel.encryptJson(new JSONObject().put("name", name).put("members", m), roomKey))
                .put("eMessage", owner.seal(new JSONObject().put("key", Base64.encodeToString(roomKey.getEncoded(), 0))));
    }

    SecretKey newKey() {
        // A fresh random AES key, so each invitation in a test has its own room key.
        return SecureChannel.toAesKey(SecureChannel.generateAesKey());
    }

    // ---- R1 ----

    /** R1: checked verified contacts become a room: "rNN-<own id>", one fresh key sent to each member, members listed. */
    @Test
    public void createRoomFromCheckedContacts() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        final Peer bob = friend("202", "Bob");
        final UserListActivity a = userList();

        final JSONObject roAM = createRoom(a, "Team", "201", "202");
        assertNotNull(roAM);
        assertEquals(app.getString(R.string.toast_room_created), ShadowToast.getTextOfLatestToast());
        final String room = roAM.getString("room");
        // Room ids take the form "r", two digits, a dash and the owner's id, so for the own
        // account the suffix is ME.
        assertTrue(room, room.matches("r\\d\\d-" + ME));
        assertEquals("[\"201\",\"202\"]", roAM.getJSONArray("members").toString());
        // Sealed keys follow the member order: index 0 opens for 201, index 1 for 202. Equal
        // results prove that one key is shared.
        final SecretKey k = key(roAM.getJSONArray("eMessages").getJSONObject(0), ann);
        assertEquals(k, key(roAM.getJSONArray("eMessages").getJSONObject(1), bob));
        assertEquals("Team", SecureChannel.decryptJson(roAM.getJSONObject("eRoomInfo"), k).getString("name"));
        // The owner keeps the same key on the room's own row, which later messages are encrypted
        // with.
        assertEquals(k, row(room).getSecretKey());

        // The room dialog is addressed by the room row's database id, not by its "r..-" user id.
        final RoomDialogFragment members = roomDialog(a, R.id.action_room_members, friendId(row(room).getId()));
        assertEquals(2, list(members).getAdapter().getCount());
        assertEquals(List.of("Ann", "Bob"), column(list(members), R.id.givenName));
        // Both members are still waiting for an answer, so both rows show the invitation-sent
        // label.
        assertEquals(List.of(app.getString(R.string.label_room_member_invitation_sent),
                app.getString(R.string.label_room_member_invitation_sent)), column(list(members), R.id.status));
    }

    // ---- R2 ----

    /** R2: an invitation from a verified friend creates the room and is answered; the owner sees a member join. */
    @Test
    public void invitationFromFriendCreatesRoomAndOwnerSeesJoin() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        final SecretKey k = newKey();

        // 201 invites the own account into its room r55-201 with the own id and 202 as members.
        server(invite(ann, "r55-201", k, "Ann's room", ME, "202"));
        final FriendRow room = row("r55-201");
        // Status 2 is set straight away for a room whose invitation came from a verified friend.
        assertEquals(Integer.valueOf(2), room.getStatus());
        assertEquals("Ann's room", room.getGivenName());
        assertEquals(k, room.getSecretKey());
        // the own id in the member list stands for the inviting owner
        assertEquals(2, memberStatus(room.getId(), "201"));
        assertEquals(2, memberStatus(room.getId(), "202"));
        // The notification id is the room row's database id, narrowed to int.
        final android.app.Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(room.getId().intValue());
        assertEquals(app.getString(R.string.notification_added_to_room), n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // The app answers the owner with "roARs" for that room, addressed to 201.
        final JSONObject answer = sentOfType("roARs");
        assertEquals("r55-201", answer.getString("room"));
        assertEquals("201", answer.getString("to"));

        // the owner's side: a member's "roARs" marks them joined
        final UserListActivity a = userList();
        final JSONObject roAM = createRoom(a, "Mine", "201");
        final long mine = row(roAM.getString("room")).getId();
        // Before any answer the new member stays at status 1 (invited).
        assertEquals(1, memberStatus(mine, "201"));
        // An answer from 201 for this room raises its member row to 2.
        server(ann.packet("roARs").put("room", roAM.getString("room")));
        assertEquals(2, memberStatus(mine, "201"));
    }

    // ---- R3 ----

    /** R3: checked contacts are added to an own room ("roMA"); from the member menu a member is re-invited ("roA") and removed ("roD"). */
    @Test
    public void addReinviteAndRemoveMembers() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        friend("202", "Bob");
        final Peer cat = friend("203", "Cat");
        final UserListActivity a = userList();
        final JSONObject roAM = createRoom(a, "Team", "201", "202");
        // The room is echoed before members are added, as the owner would see it in a live
        // session.
        echo(roAM);
        final String room = roAM.getString("room");
        final long roomId = row(room).getId();

        // The add-to-room dialog is confirmed for contact 203 only; the packet checks below show
        // which room it went to.
        ok(contactDialog(a, R.id.action_add_to_room, friendIds("203")));
        final JSONObject roMA = sentOfType("roMA");
        assertEquals(room, roMA.getString("room"));
        assertEquals("[\"203\"]", roMA.getJSONArray("members").toString());
        // The new member gets the existing room key: the key is not replaced when a member is
        // added.
        final SecretKey k = key(roMA.getJSONArray("eMessages").getJSONObject(0), cat);
        assertEquals(row(room).getSecretKey(), k);
        // The encrypted room info lists old and new members in order, so 203 learns the full room.
        assertEquals("[\"201\",\"202\",\"203\"]",
                SecureChannel.decryptJson(roMA.getJSONObject("eRoomInfo"), k).getJSONArray("members").toString());
        assertEquals(app.getString(R.string.toast_added_to_room), ShadowToast.getTextOfLatestToast());
        assertEquals(1, memberStatus(roomId, "203"));

        final RoomDialogFragment members = roomDialog(a, R.id.action_room_members, friendId(roomId));
        assertEquals(List.of("Ann", "Bob", "Cat"), column(list(members), R.id.givenName));
        // Position 0 is 201 because the list reads Ann, Bob, Cat.
        click(contextMenu(members, 0), R.string.action_resend_invitation);
        final JSONObject roA = sentOfType("roA");
        assertEquals("201", roA.getString("to"));
        // The re-invitation carries the same room key, sealed for 201.
        assertEquals(k, key(roA.getJSONObject("eMessage"), ann));
        assertEquals(app.getString(R.string.toast_invitation_sent), ShadowToast.getTextOfLatestToast());

        click(contextMenu(members, 1), R.string.action_remove_from_room);
        // Removal asks for confirmation in a ContactDialogFragment, and nothing is sent until it
        // is accepted.
        ok(shown(a, ContactDialogFragment.class));
        final JSONObject roD = sentOfType("roD");
        assertEquals("202", roD.getString("to"));
        assertEquals(room, roD.getString("room"));
        // The member row stays, marked -1, until the removal is answered; the open dialog's list
        // shows this at position 1.
        assertEquals(-1, memberStatus(roomId, "202"));
        assertEquals(app.getString(R.string.toast_remove_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.label_room_member_will_be_deleted), column(list(members), R.id.status).get(1));
    }

    // ---- R4 ----

    /** R4: leaving a room sends "roD", deleting an own one "roDM"; a member's "roD" drops them, the owner's leaving drops the room. */
    @Test
    public void leaveDeleteAndMembersLeaving() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        final Peer bob = friend("202", "Bob");
        final UserListActivity a = userList();

        // The own account joins r55-201 as a plain member; sent() then drops the join answer.
        server(invite(ann, "r55-201", newKey(), "Ann's room", ME));
        sent();
        // Deleting a room one only belongs to sends "roD" to the room without "to" and removes the
        // local row at once.
        ok(contactDialog(a, R.id.action_delete_friend, friendId(row("r55-201").getId())));
        final JSONObject roD = sentOfType("roD");
        assertEquals("r55-201", roD.getString("room"));
        assertFalse(roD.has("to"));
        assertFalse(exists("r55-201"));
        assertEquals(app.getString(R.string.toast_room_delete_sent), ShadowToast.getTextOfLatestToast());

        final JSONObject roAM = createRoom(a, "Mine", "201", "202");
        echo(roAM);
        final String mine = roAM.getString("room");
        // A member's own "roD" removes their row completely (-99), while 201, who never answered,
        // stays at 1.
        server(bob.packet("roD").put("room", mine));
        assertEquals(-99, memberStatus(row(mine).getId(), "202"));
        assertEquals(1, memberStatus(row(mine).getId(), "201"));

        server(invite(ann, "r56-201", newKey(), "Other", ME));
        assertTrue(exists("r56-201"));
        // "roDM" from the owner removes the whole room row.
        server(ann.packet("roDM").put("room", "r56-201"));
        assertFalse(exists("r56-201"));

        final ContactDialogFragment d = contactDialog(a, R.id.action_delete_friend, friendId(row(mine).getId()));
        // The delete dialog for an own room shows label_delete_room with the room name filled in.
        assertEquals(String.format(app.getString(R.string.label_delete_room), "Mine"),
                ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString());
        ok(d);
        // Deleting an own room sends "roDM" rather than "roD" and removes the row.
        assertEquals(mine, sentOfType("roDM").getString("room"));
        assertFalse(exists(mine));
    }

    // ---- R5 ----

    UserListFragment contacts(final UserListActivity a) {
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        pump();
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserListFragment) {
                return (UserListFragment) f;
            }
        }
        return null;
    }

    void contactMenu(final UserListFragment f, final int itemId, final long friendRowId) {
        // contextItem comes from the harness. The menu info has no view, the packed position of
        // child 0 in group 0, and the room's row id as its id, which is how the fragment is told
        // which row was chosen.
        f.onContextItemSelected(contextItem(itemId, new android.widget.ExpandableListView.ExpandableListContextMenuInfo(null,
                android.widget.ExpandableListView.getPackedPositionForChild(0, 0), friendRowId)));
        pump();
    }

    /** R5: a join request to a lost room, the menu's join request and re-announce, and the member-list refresh. */
    @Test
    public void joinRequestReannounceAndRefresh() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        friend("202", "Bob");
        final UserListActivity a = userList();
        final UserListFragment list = contacts(a);

        // the owner lost the room: its "roJRq" gets a fresh invitation with the key
        final SecretKey k = newKey();
        // The own account first becomes a member of r55-201 with key k.
        server(invite(ann, "r55-201", k, "Ann's room", ME));
        sent();
        // A join request from 201 for this room is answered with a fresh "roA" to 201 that carries
        // the same key k.
        server(ann.packet("roJRq").put("room", "r55-201"));
        final JSONObject roA = sentOfType("roA");
        assertEquals("201", roA.getString("to"));
        assertEquals(k, key(roA.getJSONObject("eMessage"), ann));

        // I lost my own room: a member's answer leaves a placeholder and asks them to re-invite
        server(ann.packet("roARs").put("room", "r77-" + ME));
        assertEquals(Integer.valueOf(0), row("r77-" + ME).getStatus());
        assertEquals("201", sentOfType("roJRq").getString("to"));
        // The contact menu sends "roJRq" again for the placeholder room and shows the request-sent
        // toast.
        contactMenu(list, R.id.action_send_join_request, row("r77-" + ME).getId());
        assertEquals("r77-" + ME, sentOfType("roJRq").getString("room"));
        assertEquals(app.getString(R.string.toast_request_sent), ShadowToast.getTextOfLatestToast());
        final SecretKey lost = newKey();
        // 201 re-invites the own account to r77-ME. The placeholder becomes status 2 with the new
        // key, and 201 is recorded as joined.
        server(invite(ann, "r77-" + ME, lost, "Found", ME));
        assertEquals(Integer.valueOf(2), row("r77-" + ME).getStatus());
        assertEquals(lost, row("r77-" + ME).getSecretKey());
        assertEquals(2, memberStatus(row("r77-" + ME).getId(), "201"));

        // re-announce a room the server never confirmed
        final JSONObject roAM = createRoom(a, "Team", "201");
        final String room = roAM.getString("room");
        // Re-announcing resends "roAM" with the same room id and member list as the first
        // announcement.
        contactMenu(list, R.id.action_recreate_room, row(room).getId());
        final JSONObject again = sentOfType("roAM");
        assertEquals(room, again.getString("room"));
        assertEquals("[\"201\"]", again.getJSONArray("members").toString());
        assertEquals(app.getString(R.string.toast_room_created), ShadowToast.getTextOfLatestToast());
        // an answer that comes after the user has left the screen shows no toast
        final ActivityController<UserListActivity> left = Robolectric.buildActivity(UserListActivity.class).setup();
        // The task is bound to the contact fragment of a second activity, which is destroyed
        // before the result arrives.
        final CreateRoomTask late = new CreateRoomTask(contacts(left.get()), null);
        left.pause().stop().destroy();
        // After the destroy, onPostExecute shows no toast, so the latest toast is still the
        // room-created one from before.
        late.onPostExecute(R.string.toast_room_not_created);
        assertEquals(app.getString(R.string.toast_room_created), ShadowToast.getTextOfLatestToast());

        // refresh the member list
        echo(roAM);
        final RoomDialogFragment members = roomDialog(a, R.id.action_room_members, friendId(row(room).getId()));
        final View refresh = members.getDialog().findViewById(R.id.button_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        pump();
        assertEquals(room, sentOfType("roIRq").getString("room"));
        assertEquals(app.getString(R.string.toast_refresh_sent), ShadowToast.getTextOfLatestToast());
        // The "roIRs" member list 201 and 202 replaces what the open dialog shows, without
        // reopening it.
        server(new JSONObject().put("type", "roIRs").put("room", room).put("members", new JSONArray().put("201").put("202")));
        assertEquals(List.of("Ann", "Bob"), column(list(members), R.id.givenName));
    }

    // ---- R6 ----

    org.robolectric.android.controller.ActivityController<ChatActivity> chat(final long id) {
        final org.robolectric.android.controller.ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                new android.content.Intent(app, ChatActivity.class).putExtra("id", id));
        // The task-root flag is set on the shadow before setup(), so it already holds while the
        // activity is created.
        shadowOf(c.get()).setIsTaskRoot(false);
        return c.setup();
    }

    /** R6: room messages go out as "roMM" and come in with their sender; the status dialog shows each member and resends to one ("roM"). */
    @Test
    public void roomMessagesStatusAndResend() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        final Peer bob = friend("202", "Bob");
        final org.robolectric.android.controller.ActivityController<UserListActivity> contacts =
                Robolectric.buildActivity(UserListActivity.class).setup();
        final JSONObject roAM = createRoom(contacts.get(), "Team", "201", "202");
        echo(roAM);
        contacts.pause(); // the chat comes in front of the contact list
        final String room = roAM.getString("room");
        final FriendRow roomRow = row(room);
        // Messages are checked with the key stored on the room row, the one handed out on
        // creation.
        final SecretKey k = roomRow.getSecretKey();

        final org.robolectric.android.controller.ActivityController<ChatActivity> c = chat(roomRow.getId());
        final ChatActivity a = c.get();
        ((TextView) a.findViewById(R.id.input_message)).setText("hello room");
        a.findViewById(R.id.button_send).performClick();
        final JSONObject roMM = sentOfType("roMM");
        assertEquals(room, roMM.getString("room"));
        // The outgoing "roMM" payload decrypts with the room key to JSON with "content" and the
        // message "id"; the id is kept for the delivery receipt below.
        final JSONObject content = SecureChannel.decryptJson(roMM.getJSONObject("eMessage"), k);
        assertEquals("hello room", content.getString("content"));
        final long myId = content.getLong("id");

        // buildMessageJson receives id 7, previous id 0, previous time 0, the current time and the
        // text, in the order the roomMessage helper names them.
        server(bob.packet("roMM").put("room", room).put("packetId", "p1").put("eMessage", SecureChannel.encryptJson(
                ChatService.buildMessageJson(7, 0, 0, System.currentTimeMillis(), "hi from Bob"), k)));
        // An "md" from 201 whose encrypted rMId is the own message's id marks that message
        // delivered to 201.
        server(ann.packet("md").put("room", room).put("eRMIdHolder",
                SecureChannel.encryptJson(new JSONObject().put("rMId", myId), k)));
        final ChatFragment fragment = (ChatFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        final ListView messages = fragment.getListView();
        // The own message comes first, then the one received.
        assertEquals(List.of("hello room", "hi from Bob"), column(messages, R.id.content));
        final View bobs = messages.getAdapter().getView(1, null, messages);
        // Received room messages show the sender's name with a colon in their own view.
        assertEquals("Bob:", ((TextView) bobs.findViewById(R.id.sender)).getText().toString());

        // The menu info's id is the own message id, so the status dialog is opened for that
        // message.
        fragment.onContextItemSelected(contextItem(R.id.action_show_room_message_status,
                new AdapterView.AdapterContextMenuInfo(null, 0, myId)));
        final RoomDialogFragment status = shown(a, RoomDialogFragment.class);
        assertEquals(List.of("Ann", "Bob"), column(list(status), R.id.givenName));
        // Member 201 has receipted the message and shows delivered; 202 has not.
        assertEquals(List.of(app.getString(R.string.label_message_delivered), app.getString(R.string.label_message_not_delivered)),
                column(list(status), R.id.status));

        // Resending to the member at position 1 (202) sends "roM" to that member alone, with the
        // same content under the room key.
        click(contextMenu(status, 1), R.string.action_resend_message);
        final JSONObject roM = sentOfType("roM");
        assertEquals("202", roM.getString("to"));
        assertEquals(room, roM.getString("room"));
        assertEquals("hello room", SecureChannel.decryptJson(roM.getJSONObject("eMessage"), k).getString("content"));
        assertEquals(app.getString(R.string.toast_message_sent), ShadowToast.getTextOfLatestToast());
    }

    // ---- rules ----

    /** Only a verified friend's invitation to their own room is taken; a member sees no owner actions. */
    @Test
    public void invitationRulesAndMemberView() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        // 301 is not a friend, so its invitation must be refused.
        final Peer stranger = new Peer("301");

        // An invitation from a non-friend stores nothing; exactly one packet goes out, "fsD", back
        // to 301.
        server(invite(stranger, "r55-301", newKey(), "Spam", ME));
        assertFalse(exists("r55-301"));
        final List<JSONObject> out = sent();
        assertEquals(1, out.size());
        assertEquals("fsD", out.get(0).getString("type"));
        assertEquals("301", out.get(0).getString("to"));

        // 201 invites to a room whose id ends in 202 instead of its own id, so it is dropped and
        // nothing is sent.
        server(invite(ann, "r55-202", newKey(), "Not Ann's", ME));
        assertFalse(exists("r55-202"));
        assertTrue(sent().isEmpty());

        server(invite(ann, "r55-201", newKey(), "Ann's room", ME, "202"));
        sent();
        final UserListActivity a = userList();
        final RoomDialogFragment members = roomDialog(a, R.id.action_room_members, friendId(row("r55-201").getId()));
        // a member who is no contact comes first, without a name and without a status column
        assertEquals(List.of("", "Ann"), column(list(members), R.id.givenName));
        assertEquals(List.of("202", "201"), column(list(members), R.id.userId));
        // 201, the owner, offers only the copy-user-id item to a member.
        final RoboMenu annMenu = contextMenu(members, 1);
        assertEquals(1, annMenu.size());
        assertNotNull(annMenu.findMenuItem(app.getString(R.string.action_copy_user_id)));
        // Position 0 is 202, who is not a contact; a member is offered no removal item for it.
        final RoboMenu strangerMenu = contextMenu(members, 0);
        assertNull(strangerMenu.findMenuItem(app.getString(R.string.action_remove_from_room)));
        // Adding 202 as a friend opens the contact dialog with its user id filled in.
        click(strangerMenu, R.string.action_add_as_friend);
        final ContactDialogFragment add = shown(a, ContactDialogFragment.class);
        assertEquals("202", ((TextView) add.getDialog().findViewById(R.id.input_userId)).getText().toString());
    }

    /** Create room: only verified contacts count, a checked room brings its members, and more than 30 own rooms are refused. */
    @Test
    public void createRoomRules() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        friend("202", "Bob");
        friend("203", "Cat");
        // 209 is added as a friend request and is never verified.
        cs().addFriendRequest("209", "Unverified", 1, "");
        final UserListActivity a = userList();

        // With only an unverified contact checked, no dialog is shown (null) and a toast explains
        // why.
        assertNull(contactDialog(a, R.id.action_create_room, friendIds("209")));
        assertEquals(app.getString(R.string.toast_no_valid_contact), ShadowToast.getTextOfLatestToast());

        server(invite(ann, "r55-201", newKey(), "Ann's room", ME, "202"));
        sent();
        // Checking room r55-201 brings in its members 201 and 202. 203 is added directly, and
        // unverified 209 is dropped.
        final JSONObject roAM = createRoom(a, "Both", "r55-201", "203", "209");
        final List<String> ids = new ArrayList<>();
        for (int i = 0; i < roAM.getJSONArray("members").length(); i++) {
            ids.add(roAM.getJSONArray("members").getString(i));
        }
        // Sorting first makes the check independent of member order.
        java.util.Collections.sort(ids);
        assertEquals(List.of("201", "202", "203"), ids);

        // Ids r10 to r40 add 31 own rooms with status 2 on top of "Both", so the count is at least
        // 32, above the limit of 30.
        for (int i = 10; i <= 40; i++) {
            final FriendRow r = new FriendRow(FriendsTable.instance);
            r.setUserId("r" + i + "-" + ME);
            r.setGivenName("room " + i);
            r.setStatus(2);
            r.setGroupId(1L);
            r.setAesKey(SecureChannel.generateAesKey());
            r.save(cs().database);
        }
        assertTrue(FriendsTable.instance.countRoomsByOwner(cs().database, ME) > 30);
        final ContactDialogFragment d = contactDialog(a, R.id.action_create_room, friendIds("201"));
        ((TextView) d.getDialog().findViewById(R.id.input_givenName)).setText("One too many");
        ok(d);
        // The refusal shows room_not_created, sends nothing, and leaves the dialog open so the
        // user can react.
        assertEquals(app.getString(R.string.toast_room_not_created), ShadowToast.getTextOfLatestToast());
        assertTrue(sent().isEmpty());
        assertTrue(d.getDialog().isShowing());
    }

    int messages(final long roomId) {
        // Counts every row MessagesTable returns for this room id, placeholders included.
        final Cursor c = al.bts.eagle.database.MessagesTable.INSTANCE.queryByColumn(cs().database, roomId);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    JSONObject roomMessage(final Peer from, final String room, final String packetId, final long id, final long prevId,
                           final long prevTime, final String text, final SecretKey k) throws Exception {
        // The message time is 1000 plus its id, so times can be worked out. For example, message 8
        // gets 1008, which is the previous time given when message 9 is sent.
        return from.packet("roMM").put("room", room).put("packetId", packetId).put("eMessage", SecureChannel.encryptJson(
                ChatService.buildMessageJson(id, prevId, prevTime, 1000 + id, text), k));
    }

    /** Incoming room messages: notified with the sender, receipted once stored, a gap asked for, an unknown room refused. */
    @Test
    public void roomMessageRules() throws Exception {
        signedIn();
        final Peer ann = friend("201", "Ann");
        final Peer bob = friend("202", "Bob");
        final SecretKey k = newKey();
        server(invite(ann, "r55-201", k, "Ann's room", ME, "202"));
        sent();
        final long roomId = row("r55-201").getId();

        server(roomMessage(bob, "r55-201", "p1", 7, 0, 0, "first", k));
        final android.app.Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) roomId);
        // The notification text names the sender and the count of new messages.
        assertEquals("1 new message from Bob", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        JSONObject md = sentOfType("md");
        assertEquals("202", md.getString("to"));
        assertEquals("r55-201", md.getString("room"));
        // The receipt goes to the sender and carries the message id 7 encrypted with the room key.
        assertEquals(7, SecureChannel.decryptJson(md.getJSONObject("eRMIdHolder"), k).getLong("rMId"));

        // the same message again is receipted, not stored twice
        server(roomMessage(bob, "r55-201", "p2", 7, 0, 0, "first", k));
        assertNotNull(sentOfType("md"));
        assertEquals(1, messages(roomId));

        // a message whose predecessor never came: a placeholder is kept and the sender asked to resend it
        server(roomMessage(bob, "r55-201", "p3", 9, 8, 1008, "third", k));
        // Three rows: message 7, a placeholder for the missing 8, and message 9.
        assertEquals(3, messages(roomId));
        final JSONObject mRr = sentOfType("mRr");
        assertEquals("202", mRr.getString("to"));
        assertEquals("r55-201", mRr.getString("room"));
        // "mRr" asks the sender 202 for id 8, the previous id named by message 9.
        assertEquals(8, SecureChannel.decryptJson(mRr.getJSONObject("eRMIdHolder"), k).getLong("rMId"));

        // a message for a room this account does not know is refused and leaves a placeholder room
        server(roomMessage(ann, "r66-201", "p4", 1, 0, 0, "?", newKey()));
        // An unknown room gets "mnd", echoing the packetId and room, and a placeholder row with
        // status 0.
        final JSONObject mnd = sentOfType("mnd");
        assertEquals("p4", mnd.getString("packetId"));
        assertEquals("r66-201", mnd.getString("room"));
        assertEquals(Integer.valueOf(0), row("r66-201").getStatus());
    }
}
