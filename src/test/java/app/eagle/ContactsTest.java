/*
 * Robolectric tests that drive the contact list screen and its contact dialog, then check the
 * stored friend, group and request rows, the packets sent, toasts, notifications, the clipboard
 * and the contacts tab's tree. Most tests call screen() first, which fills the shared list field
 * that dialog(), contactsTab(), openDialog() and contextMenu() read, so those helpers need it to
 * have run. A dialog is opened with dialog(), filled with type() or pickGroup(), and confirmed
 * with ok(). The results are then read back through row(), groupName() and count() over queries on
 * the same database. Incoming packets are fed through request() or server(), and outgoing ones are
 * read with sent() or sentOfType().
 */
package app.eagle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.GroupRow;
import al.bts.eagle.database.GroupsTable;
import al.bts.eagle.database.ReceivedRequestsTable;
import al.bts.eagle.database.RoomMemberTable;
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
    /**
     * Holds the activity built by screen(); it stays null in a test that only calls signedIn(), as
     * requestArrives does, so that test avoids every helper that reads it.
     */
    UserListActivity list;

    /** Signed in, with the contact list screen running. */
    UserListActivity screen() throws Exception {
        signedIn();
        // setup() moves the activity through create, start and resume, so the screen is live
        // before any dialog fragment is attached to it.
        list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        pump();
        return list;
    }

    /**
     * Hands the action id, its arguments and the running activity to the fragment, then returns
     * the fragment so the test can reach its dialog. The bundle carries "friendId" for contact
     * actions, "groupId" for group actions, or nothing for add and sync.
     */
    ContactDialogFragment dialog(final int action, final Bundle args) {
        final ContactDialogFragment f = new ContactDialogFragment();
        f.runAction(action, args, list);
        pump();
        return f;
    }

    /**
     * Looks the view up inside the fragment's own dialog, not the activity. The TextView cast
     * covers edit fields, and an id missing from the dialog's layout ends in a
     * NullPointerException.
     */
    void type(final ContactDialogFragment f, final int id, final String text) {
        ((TextView) f.getDialog().findViewById(id)).setText(text);
    }

    void ok(final ContactDialogFragment f) {
        ((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
    }

    /**
     * Catching RowNotFoundException turns an absent contact into null, which lets tests assert a
     * deletion with assertNull. groupRow and groupName have no such fallback.
     */
    FriendRow row(final String userId) {
        final FriendRow r = new FriendRow(FriendsTable.instance);
        try {
            r.loadFirst(FriendsTable.instance.queryByUserId(cs().database, userId));
        } catch (RowNotFoundException e) {
            return null;
        }
        return r;
    }

    GroupRow groupRow(final long id) {
        final GroupRow g = new GroupRow(GroupsTable.instance);
        g.loadFirst(GroupsTable.instance.queryById(cs().database, id));
        return g;
    }

    /**
     * String.valueOf turns an empty clipboard into the text "null", so the comparison fails
     * instead of throwing.
     */
    String clipboard() {
        return String.valueOf(((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText());
    }

    String groupName(final long id) {
        final GroupRow g = new GroupRow(GroupsTable.instance);
        g.loadFirst(GroupsTable.instance.queryById(cs().database, id));
        return g.getName();
    }

    /**
     * optString yields an empty string for a packet without "type", so the list keeps one entry
     * per packet, in sending order.
     */
    static List<String> types(final List<JSONObject> packets) {
        final List<String> out = new java.util.ArrayList<>();
        for (JSONObject o : packets) {
            out.add(o.optString("type"));
        }
        return out;
    }

    /**
     * Closes the cursor after reading its size, so callers can pass a fresh query straight in
     * without leaking it.
     */
    int count(final Cursor c) {
        final int n = c.getCount();
        c.close();
        return n;
    }


    /** The texts of the notifications shown. */
    java.util.List<String> notices() {
        // Reads every notification posted through Robolectric's shadow of the notification
        // manager; a notification with no text shows up as "null".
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

    /**
     * Throws a NullPointerException if the contact does not exist, since row() then returns null.
     */
    Bundle friendArgs(final String userId) {
        final Bundle b = new Bundle();
        b.putLong("friendId", row(userId).getId());
        return b;
    }

    /**
     * Selects the spinner entry whose adapter item id equals groupId. The loop has no break, so
     * the last match wins, and with no match the selection stays as it was. Tests pass -1 to reach
     * the new-group entry before typing a new group name.
     */
    void pickGroup(final ContactDialogFragment f, final long groupId) {
        final Spinner spinner = f.getDialog().findViewById(R.id.input_group_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getAdapter().getItemId(i) == groupId) {
                spinner.setSelection(i);
            }
        }
        pump();
    }

    /** The contacts tab, shown. */
    UserListFragment contactsTab() {
        ((android.support.v4.view.ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        // Switches the pager to its second page; pump() lets the page be created before
        // tabPages[1] is read.
        pump();
        return (UserListFragment) list.tabPages[1];
    }

    /** A context menu item on a row of the contacts tab. */
    static org.robolectric.fakes.RoboMenuItem contextItem(final int id, final long packedPosition, final long rowId) {
        // The menu info has no target view; the packed position says whether a group or a child
        // row was hit, and rowId is that row's database id.
        return contextItem(id, new ExpandableListView.ExpandableListContextMenuInfo(null, packedPosition, rowId));
    }

    ContactDialogFragment openDialog() {
        pump();
        // Used when the tab, not the test, opens the dialog. It returns null if no fragment with
        // that tag is shown.
        return (ContactDialogFragment) list.getSupportFragmentManager().findFragmentByTag("ContactDialogFragment");
    }

    /** The context menu the contacts tab builds for a row. */
    org.robolectric.fakes.RoboMenu contextMenu(final UserListFragment tab, final long packedPosition, final long rowId) {
        // Collects the items that onCreateContextMenu adds, so the test can look them up by id.
        final org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(list);
        // RoboMenu is a plain Menu, so a dynamic proxy supplies the ContextMenu type. Methods
        // declared on ContextMenu itself return the proxy, keeping chained header calls working,
        // and every other call is forwarded to the RoboMenu.
        final android.view.ContextMenu contextMenu = (android.view.ContextMenu) java.lang.reflect.Proxy.newProxyInstance(
                android.view.ContextMenu.class.getClassLoader(), new Class<?>[]{android.view.ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == android.view.ContextMenu.class ? proxy : method.invoke(menu, args));
        tab.onCreateContextMenu(contextMenu, tab.getListView(), new ExpandableListView.ExpandableListContextMenuInfo(null, packedPosition, rowId));
        return menu;
    }

    /** A tap on the contact at the given child position of the expanded group. */
    void tap(final ExpandableListView tree, final int group, final int child, final String userId) {
        // The packed group and child position is turned into a flat list position, and the click
        // carries the contact's row id as the item id, as a real tap on that row would.
        final long packed = ExpandableListView.getPackedPositionForChild(group, child);
        tree.performItemClick(tree.getExpandableListAdapter().getChildView(group, child, false, null, tree),
                tree.getFlatListPosition(packed), row(userId).getId());
        pump();
    }

    /** C1: the add dialog adds a contact into a new group; with a secret "r0" goes out and the secret is kept. */
    @Test
    public void addContactFromDialog() throws Exception {
        // The first confirm with every field empty is refused with the user-id toast, and the
        // dialog stays up for the next attempt.
        screen();
        ContactDialogFragment f = dialog(R.id.action_add_friend, new Bundle());
        ok(f);
        assertEquals(app.getString(R.string.toast_userId_empty), ShadowToast.getTextOfLatestToast());
        assertNotNull(f.getDialog());

        // With a user id given and the request box ticked, a missing secret is the next thing
        // refused.
        type(f, R.id.input_userId, "200");
        ((CheckBox) f.getDialog().findViewById(R.id.input_send_request)).setChecked(true);
        ok(f);
        assertEquals(app.getString(R.string.toast_secret_empty), ShadowToast.getTextOfLatestToast());
        type(f, R.id.input_givenName, "Ann");
        final Spinner groups = f.getDialog().findViewById(R.id.input_group_spinner);
        groups.setSelection(groups.getCount() - 1);   // "new group"
        // Lets the spinner selection take effect before the new group's name field is filled.
        pump();
        type(f, R.id.input_new_group_name, "Work");
        type(f, R.id.input_secret, "s3cret");
        ok(f);

        // Status 1 marks a contact to whom a request has gone out. The r0 hash is built from our
        // secret and our own public value, and one sent-request row is kept under the contact's
        // row id.
        assertEquals(app.getString(R.string.toast_request_sent), ShadowToast.getTextOfLatestToast());
        final FriendRow ann = row("200");
        assertEquals("Ann", ann.getGivenName());
        assertEquals("Work", groupName(ann.getGroupId()));
        assertEquals(1, (int) ann.getStatus());
        final JSONObject r0 = sentOfType("r0");
        assertEquals("200", r0.getString("to"));
        assertTrue(SecureChannel.verifyHash("s3cret" + keys().getPublicValue(), r0.getString("hash")));
        assertEquals(1, count(SentRequestsTable.INSTANCE.queryByColumn(cs().database, ann.getId())));
        // Two groups now show in the tree: the group "Work" and the group that already existed.
        assertEquals(2, ((ExpandableListView) contactsTab().getListView()).getExpandableListAdapter().getGroupCount());
    }

    /** C2: an "r0" from an unknown user is kept as a request and notified; one matching a kept secret verifies the friend. */
    @Test
    public void requestArrives() throws Exception {
        // Only signs in; this test never touches the screen, so the shared list field stays unset.
        signedIn();
        request(new Peer("300"), "their secret", "p1");
        final FriendRow stranger = row("300");
        // A sender not yet known gets a row with status 0 and attention mark 2.
        assertEquals(0, (int) stranger.getStatus());
        assertEquals(2, (int) stranger.getAttentionR());
        assertEquals(1, count(ReceivedRequestsTable.INSTANCE.queryByColumn(cs().database, stranger.getId())));
        assertTrue(notices().contains(app.getString(R.string.notification_new_request)));

        final Peer bob = new Peer("400");
        // Adding Bob with the secret "shared" keeps that secret, so a request hashed with it can
        // be matched.
        cs().addFriendRequest("400", "Bob", 1, "shared");
        // Reads the packets sent by adding Bob before his request arrives.
        sent();
        request(bob, "shared", "p2");
        final FriendRow friend = row("400");
        // A match moves Bob to status 2 and stores his key, both an "fsU" and an "r1" go out, and
        // his sent-request row is removed.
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
        // The request arrives before the dialog opens, so the verify dialog has a stored request
        // hash to check the typed secret against.
        request(carl, "open sesame", "p1");
        ContactDialogFragment f = dialog(R.id.action_verify_friend, friendArgs("500"));
        type(f, R.id.input_givenName, "Carl");
        type(f, R.id.input_secret, "wrong");
        ok(f);
        assertEquals(app.getString(R.string.toast_verification_failed), ShadowToast.getTextOfLatestToast());
        // A wrong secret leaves the contact at status 0 and sends no "r1".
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
        // An empty secret adds Dora with status 1 without sending a request, so the dialog below
        // is what sends it.
        cs().addFriendRequest("600", "Dora", 1, "");
        final ContactDialogFragment f = dialog(R.id.action_send_friend_request, friendArgs("600"));
        // The send-request dialog shows the contact's user id prefilled from the friendId
        // argument.
        assertEquals("600", ((TextView) f.getDialog().findViewById(R.id.input_userId)).getText().toString());
        type(f, R.id.input_secret, "hello");
        ok(f);
        assertEquals(app.getString(R.string.toast_request_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("600", sentOfType("r0").getString("to"));
        assertEquals(1, count(SentRequestsTable.INSTANCE.queryByColumn(cs().database, row("600").getId())));
    }

    /** C5: discarding drops the contact's received requests, the attention mark and the notification; others stay. */
    @Test
    public void discardRequests() throws Exception {
        screen();
        request(new Peer("700"), "x", "p1");
        request(new Peer("701"), "y", "p2");
        final ContactDialogFragment f = dialog(R.id.action_discard_requests, friendArgs("700"));
        ok(f);
        final FriendRow r = row("700");
        assertEquals(0, (int) r.getAttentionR());
        assertEquals(0, count(ReceivedRequestsTable.INSTANCE.queryByColumn(cs().database, r.getId())));
        // Only 700's received request is removed; 701's stays.
        assertEquals(1, count(ReceivedRequestsTable.INSTANCE.queryByColumn(cs().database, row("701").getId())));
        // Exactly one new-request notification is left, the one for 701's request.
        assertEquals(java.util.Collections.singletonList(app.getString(R.string.notification_new_request)), notices());
    }

    /** C6: a contact's name and group are edited; a group's contacts are selected and moved to a new group. */
    @Test
    public void editAndMoveContacts() throws Exception {
        screen();
        cs().addFriendRequest("201", "Ann", 1, "");
        cs().addFriendRequest("202", "Ben", 1, "");
        // Returns the id of "Home", creating the group here since it does not exist yet.
        final long home = cs().getOrCreateGroupId("Home");

        ContactDialogFragment f = dialog(R.id.action_edit_friend, friendArgs("201"));
        assertEquals("Ann", ((TextView) f.getDialog().findViewById(R.id.input_givenName)).getText().toString());
        type(f, R.id.input_givenName, "Anna");
        pickGroup(f, home);
        ok(f);
        assertEquals("Anna", row("201").getGivenName());
        assertEquals(home, (long) row("201").getGroupId());

        final UserListFragment tab = contactsTab();
        tab.refresh();
        final ExpandableListView tree = (ExpandableListView) tab.getListView();
        // The order of the two groups in the tree is not assumed, so the position of Home is
        // worked out from its group id.
        int homePosition = tree.getExpandableListAdapter().getGroupId(0) == home ? 0 : 1;
        assertTrue(tab.onContextItemSelected(contextItem(R.id.action_select_group_contacts,
                ExpandableListView.getPackedPositionForGroup(homePosition), home)));
        assertTrue(tab.selectMode);
        // Ann is the only member of Home, so only her row is selected.
        assertEquals(new java.util.HashSet<>(Arrays.asList(row("201").getId())), tab.selectedIds);

        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_move_checked_to_group));
        f = openDialog();
        // -1 picks the new-group entry, so confirming creates "Team" and moves the checked
        // contacts there.
        pickGroup(f, -1);
        type(f, R.id.input_new_group_name, "Team");
        ok(f);
        assertEquals("Team", groupName(row("201").getGroupId()));
        assertEquals(1, (long) row("202").getGroupId());
    }

    /** C7: renaming refuses a taken name and the default name; deleting a group moves its contacts to the default group. */
    @Test
    public void renameAndDeleteGroup() throws Exception {
        screen();
        final long work = cs().getOrCreateGroupId("Work");
        cs().getOrCreateGroupId("Home");
        cs().addFriendRequest("201", "Ann", work, "");
        final Bundle args = new Bundle();
        args.putLong("groupId", work);
        ContactDialogFragment f = dialog(R.id.action_rename_group, args);
        // The same open dialog is tried twice: once with a name another group already has, and
        // once with the default group's label. Both are refused and the name stays "Work".
        for (String refused : new String[]{"Home", app.getString(R.string.label_default_group)}) {
            type(f, R.id.input_new_group_name, refused);
            ok(f);
            assertEquals(app.getString(R.string.toast_group_not_renamed), ShadowToast.getTextOfLatestToast());
            assertEquals("Work", groupName(work));
        }
        type(f, R.id.input_new_group_name, "Office");
        ok(f);
        assertEquals("Office", groupName(work));

        f = dialog(R.id.action_delete_group, args);
        ok(f);
        // Deleting Work moves Ann into group 1 and removes Work's group row.
        assertEquals(1, (long) row("201").getGroupId());
        assertEquals(0, count(GroupsTable.instance.queryById(cs().database, work)));
    }

    /** C8: deleting a contact sends "fsDe" and drops the row; a "dF" removes the friend, their rooms and memberships and closes their chat. */
    @Test
    public void deleteContactBothWays() throws Exception {
        screen();
        friend("800", "Eve");
        ContactDialogFragment f = dialog(R.id.action_delete_friend, friendArgs("800"));
        ok(f);
        assertEquals(app.getString(R.string.toast_delete_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("800", sentOfType("fsDe").getString("to"));
        // The contact's row is gone as soon as the delete request is sent.
        assertNull(row("800"));

        final Peer finn = friend("900", "Finn");
        final FriendRow theirRoom = new FriendRow(FriendsTable.instance);
        theirRoom.setUserId("r5-900");
        theirRoom.setGivenName("Finn's room");
        theirRoom.setStatus(2);
        theirRoom.setGroupId(1);
        theirRoom.save(cs().database);
        assertTrue(cs().createRoom("Club", 1, Arrays.asList(row("900"))));
        // The room's id is taken from the "room" field of the "roAM" packet, then turned into a
        // row id; Finn is its one member.
        final long club = row(sentOfType("roAM").getString("room")).getId();
        assertEquals(1, RoomMemberTable.INSTANCE.countByFriend(cs().database, club));
        // A chat with Finn is open, so the test can check that it closes when he removes us.
        final ChatActivity chat = chat(new android.content.Intent(app, ChatActivity.class).putExtra("id", row("900").getId())).get();

        server(finn.packet("dF"));
        assertNull(row("900"));
        assertNull(row("r5-900"));
        assertEquals(0, RoomMemberTable.INSTANCE.countByFriend(cs().database, club));
        assertTrue(chat.isFinishing());
    }

    /** C9: the contact list goes to the server in "fsU" batches of five; "fsDA" asks for it and its answer restores it. */
    @Test
    public void syncWithServer() throws Exception {
        screen();
        final Peer gus = friend("901", "Gus");
        final long work = cs().getOrCreateGroupId("Work");
        // Adds user ids "902" to "906" named "Name1" to "Name5"; e.g. i=5 gives "906" and "Name5".
        // With Gus that makes six contacts, split into batches of five and one.
        for (int i = 1; i <= 5; i++) {
            cs().addFriendRequest("90" + (i + 1), "Name" + i, work, "");
        }
        ContactDialogFragment f = dialog(R.id.action_sync_to_server, new Bundle());
        ok(f);
        assertEquals(app.getString(R.string.toast_synced_to_server), ShadowToast.getTextOfLatestToast());
        final List<JSONObject> batches = sent();
        assertEquals(Arrays.asList("fsU", "fsU"), types(batches));
        assertEquals(5, batches.get(0).getJSONArray("friendships").length());
        assertEquals(1, batches.get(1).getJSONArray("friendships").length());

        final org.json.JSONArray answer = new org.json.JSONArray();
        answer.put(new JSONObject().put("from", "907").put("eFriendInfo", gus.seal(new JSONObject())));  // not mine: skipped
        // Builds the server's answer from what was sent: each entry's "to" becomes "from", and its
        // sealed info is returned unchanged. Each contact row is then deleted, so the restore can
        // be seen.
        for (JSONObject batch : batches) {
            for (int i = 0; i < batch.getJSONArray("friendships").length(); i++) {
                final JSONObject entry = batch.getJSONArray("friendships").getJSONObject(i);
                answer.put(new JSONObject().put("from", entry.getString("to")).put("eFriendInfo", entry.getJSONObject("eFriendInfo")));
                row(entry.getString("to")).deleteWithDependents(cs().database);
            }
        }
        cs().deleteGroup(groupRow(work));

        f = dialog(R.id.action_sync_from_server, new Bundle());
        ok(f);
        assertEquals(app.getString(R.string.toast_synced_from_server), ShadowToast.getTextOfLatestToast());
        assertNotNull(sentOfType("fsDA"));
        server(new JSONObject().put("type", "fsDA").put("friendships", answer));
        final FriendRow gusRow = row("901");
        assertEquals("Gus", gusRow.getGivenName());
        // Gus comes back verified with his key, while Name5 comes back at status 1 in a recreated
        // "Work".
        assertEquals(2, (int) gusRow.getStatus());
        assertArrayEquals(gus.key().getEncoded(), gusRow.getAesKeyBlob());
        final FriendRow five = row("906");
        assertEquals("Name5", five.getGivenName());
        assertEquals(1, (int) five.getStatus());
        assertEquals("Work", groupName(five.getGroupId()));
        // The entry sealed with Gus's key but sent from 907 creates no row.
        assertNull(row("907"));
    }

    /** C10: the own user id and a contact's are copied to the clipboard. */
    @Test
    public void copyUserIds() throws Exception {
        screen();
        cs().addFriendRequest("201", "Ann", 1, "");
        final UserListFragment tab = contactsTab();
        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_copy_user_id));
        // The options item copies our own id, ME; the context item below copies the id of the row
        // it names.
        assertEquals(ME, clipboard());
        assertEquals(app.getString(R.string.toast_copied), ShadowToast.getTextOfLatestToast());
        tab.onContextItemSelected(contextItem(R.id.action_copy_user_id,
                ExpandableListView.getPackedPositionForChild(0, 0), row("201").getId()));
        assertEquals("201", clipboard());
    }

    /** C10: the contacts tab expands and collapses its groups, searches names (Turkish i too) and selects at most 50. */
    @Test
    public void browseContactsTab() throws Exception {
        screen();
        cs().addFriendRequest("201", "Ann", 1, "");
        cs().addFriendRequest("202", "I\u015f\u0131k", 1, "");
        final long many = cs().getOrCreateGroupId("Many");
        // Fifty members, user ids "30" to "349", fill "Many" up to the selection limit.
        for (int i = 0; i < 50; i++) {
            cs().addFriendRequest("3" + i, "Member" + i, many, "");
        }
        final UserListFragment tab = contactsTab();
        tab.refresh();
        final ExpandableListView tree = (ExpandableListView) tab.getListView();
        // The default group, holding Ann and the second contact, and "Many".
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());

        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_expand_collapse));
        assertFalse(tree.isGroupExpanded(0) || tree.isGroupExpanded(1));   // one was open: all close
        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_expand_collapse));
        assertTrue(tree.isGroupExpanded(0) && tree.isGroupExpanded(1));

        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_search));
        ((TextView) list.findViewById(R.id.search_query)).setText("mber4");
        assertEquals(1, tree.getExpandableListAdapter().getGroupCount());
        assertEquals(11, tree.getExpandableListAdapter().getChildrenCount(0));   // Member4, Member40-49
        ((TextView) list.findViewById(R.id.search_query)).setText("i\u015fik");
        assertEquals(1, tree.getExpandableListAdapter().getGroupCount());
        assertEquals(1, tree.getExpandableListAdapter().getChildrenCount(0));
        final CharSequence shown = ((TextView) tree.getExpandableListAdapter().getChildView(0, 0, false, null, tree)
                .findViewById(R.id.givenName)).getText();
        assertEquals("I\u015f\u0131k", shown.toString());
        // The match covers the whole four-letter name, so exactly one highlight span lies in
        // characters 0 to 4.
        assertEquals(1, ((android.text.Spanned) shown).getSpans(0, 4, android.text.style.BackgroundColorSpan.class).length);
        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_search));
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());

        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_toggle_select_mode));
        assertTrue(tab.selectMode);
        final int manyPosition = tree.getExpandableListAdapter().getGroupId(0) == many ? 0 : 1;
        tab.onContextItemSelected(contextItem(R.id.action_select_group_contacts,
                ExpandableListView.getPackedPositionForGroup(manyPosition), many));
        // Selecting Many's group checks all fifty of its members, reaching the limit.
        assertEquals(50, tab.selectedIds.size());
        // 1 - manyPosition is the default group's position, expanded so Ann's row can be tapped.
        tree.expandGroup(1 - manyPosition);
        final long ann = row("201").getId();
        final long annPacked = ExpandableListView.getPackedPositionForChild(1 - manyPosition, 0);
        final android.view.View annView = tree.getExpandableListAdapter().getChildView(1 - manyPosition, 0, false, null, tree);
        tree.performItemClick(annView, tree.getFlatListPosition(annPacked), ann);
        // A fifty-first contact is refused with a toast and is not added to the selection.
        assertEquals(app.getString(R.string.toast_room_too_many_checked_contact), ShadowToast.getTextOfLatestToast());
        assertFalse(tab.selectedIds.contains(ann));

        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_toggle_select_mode));
        assertFalse(tab.selectMode);
        // Leaving select mode clears the selection, so after re-entering it a tap on Ann selects
        // just her, and her row's checkbox shows it.
        assertTrue(tab.selectedIds.isEmpty());
        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_toggle_select_mode));
        tree.performItemClick(annView, tree.getFlatListPosition(annPacked), ann);
        assertEquals(new java.util.HashSet<>(Arrays.asList(ann)), tab.selectedIds);
        assertTrue(((CheckBox) annView.findViewById(R.id.checkForMM)).isChecked());
    }

    /** Contacts tab: each row's context menu and tap follow its state; the default group cannot be renamed or deleted. */
    @Test
    public void rowsFollowContactState() throws Exception {
        screen();
        // Ann is a verified friend, Ben only has status 1, and 203 has a waiting request, one of
        // each row state.
        friend("201", "Ann");
        cs().addFriendRequest("202", "Ben", 1, "");
        request(new Peer("203"), "x", "p1");
        final UserListFragment tab = contactsTab();
        tab.refresh();
        final ExpandableListView tree = (ExpandableListView) tab.getListView();
        assertTrue(tree.isGroupExpanded(0));
        // rows sort by attention: Ann newly verified (3), the request (2), then Ben
        final String[][] rows = {{"201", "action_start_chat", "action_delete_friend"},
                {"203", "action_verify_friend", "action_discard_requests"},
                {"202", "action_send_friend_request", "action_delete_friend"}};
        for (int i = 0; i < rows.length; i++) {
            final org.robolectric.fakes.RoboMenu menu = contextMenu(tab, ExpandableListView.getPackedPositionForChild(0, i), row(rows[i][0]).getId());
            for (int j = 1; j < 3; j++) {
                // Resolves each action name to its resource id, so the table can list menu items
                // as strings; the message names the row and item that are missing.
                assertNotNull(rows[i][0] + " " + rows[i][j], menu.findItem(app.getResources().getIdentifier(rows[i][j], "id", app.getPackageName())));
            }
        }
        // Group id 1 is the default group: its rename and delete items are shown but disabled.
        final org.robolectric.fakes.RoboMenu groupMenu = contextMenu(tab, ExpandableListView.getPackedPositionForGroup(0), 1);
        assertFalse(groupMenu.findItem(R.id.action_rename_group).isEnabled());
        assertFalse(groupMenu.findItem(R.id.action_delete_group).isEnabled());
        assertTrue(groupMenu.findItem(R.id.action_select_group_contacts).isEnabled());

        // Tapping a pending request or an unverified contact only shows a toast, while a verified
        // friend opens ChatActivity with the row id in "id".
        tap(tree, 0, 1, "203");
        assertEquals(app.getString(R.string.toast_pending_request), ShadowToast.getTextOfLatestToast());
        tap(tree, 0, 2, "202");
        assertEquals(app.getString(R.string.toast_unverified_friend), ShadowToast.getTextOfLatestToast());
        tap(tree, 0, 0, "201");
        final android.content.Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals((long) row("201").getId(), chat.getLongExtra("id", 0));
    }

    /** Requests: a replayed "r0" is dropped, an "r1" without a kept secret does nothing, and adding a contact with the secret of their waiting request verifies them at once. */
    @Test
    public void requestRules() throws Exception {
        screen();
        final Peer ann = new Peer("201");
        cs().addFriendRequest("201", "Ann", 1, "");
        request(ann, "ours", "p1");
        // The second "r0" repeats packetId "p1" and is dropped, leaving one received request.
        request(ann, "ours", "p1");
        assertEquals(1, count(ReceivedRequestsTable.INSTANCE.queryByColumn(cs().database, row("201").getId())));

        final Peer ben = new Peer("202");
        // An "r1" from a sender with no kept secret creates no contact row.
        server(ben.packet("r1").put("publicKeyY", ben.y().toString()).put("hash", SecureChannel.hashBase64("x" + ben.y())));
        assertNull(row("202"));

        final ContactDialogFragment f = dialog(R.id.action_add_friend, new Bundle());
        type(f, R.id.input_userId, "201");
        type(f, R.id.input_givenName, "Annie");
        ((CheckBox) f.getDialog().findViewById(R.id.input_send_request)).setChecked(true);
        type(f, R.id.input_secret, "ours");
        // The typed secret matches Ann's waiting request, so she is verified at once: status 2,
        // her key stored, "r0" and "fsU" sent, and her received request cleared.
        ok(f);
        final FriendRow annRow = row("201");
        assertEquals(2, (int) annRow.getStatus());
        assertEquals("Annie", annRow.getGivenName());
        assertArrayEquals(ann.key().getEncoded(), annRow.getAesKeyBlob());
        assertTrue(types(sent()).containsAll(Arrays.asList("r0", "fsU")));
        assertEquals(0, count(ReceivedRequestsTable.INSTANCE.queryByColumn(cs().database, annRow.getId())));
    }
}
