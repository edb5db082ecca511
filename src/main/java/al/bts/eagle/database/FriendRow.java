/*
 * Wraps one Friends row as indexed fields whose positions follow the column order in FriendsTable,
 * so setField(3, …) writes givenName. It caches the AES key built from the stored blob and drops
 * that cache whenever the blob is set or the row is reloaded. It also deletes or resets the friend
 * together with its rows in the message, request, archive and room member tables.
 */
package al.bts.eagle.database;

import android.database.Cursor;

import javax.crypto.SecretKey;

import app.eagle.SecureChannel;

public class FriendRow extends Row {

    /**
     * Cache for getSecretKey; null means the key has not been built yet.
     */
    SecretKey cachedKey;

    public FriendRow(FriendsTable table) {

        super(table);

    }

    public void setUserId(String userId) {

        this.setField(1, userId);

    }

    public void setAesKey(byte[] aesKey) {

        this.setField(2, aesKey);
        // Clearing the cache makes the next getSecretKey rebuild the key from the new blob.
        cachedKey = null;

    }

    public void setGivenName(String givenName) {

        this.setField(3, givenName);

    }

    public void setStatus(int flags) {

        this.setField(4, flags);

    }

    public void setAttentionR(int n) {

        this.setField(5, n);

    }

    public void setAttentionC(int n) {

        this.setField(6, n);

    }

    public void setLastSentMessageId(long messageId) {

        this.setField(7, messageId);

    }

    public void setGroupId(long groupId) {

        this.setField(8, groupId);

    }

    public void setLastReceivedMessageTime(long ts) {

        this.setField(9, ts);

    }

    public void setLastMessageTime(long ts) { this.setField(10, ts); }

    public void setUnsentMessage(String s) {

        this.setField(11, s);

    }

    public String getUserId() {

        return (String) getField(1);

    }

    public byte[] getAesKeyBlob() {

        return (byte[]) getField(2);

    }

    public String getGivenName() {

        return (String) getField(3);

    }

    public boolean isRoom() {

        // Rooms are told apart from friends only by an "r" prefix on the userId.
        return this.getUserId().startsWith("r");

    }

    public Integer getStatus() {

        return (Integer) getField(4);

    }

    public Integer getAttentionR() {

        return (Integer) getField(5);

    }

    public Integer getAttentionC() {

        return (Integer) getField(6);

    }

    public Long getLastSentMessageId() {

        return (Long) getField(7);

    }

    public Long getGroupId() {

        return (Long) getField(8);

    }

    public Long getLastReceivedMessageTime() {

        return (Long) getField(9);

    }

    public String getUnsentMessage() {

        return (String) getField(11);

    }

    /**
     * The key is built once from the stored blob and then reused until the blob is set or loaded
     * again; it stays null while field 2 has never been loaded or set.
     */
    public SecretKey getSecretKey() {

        if (cachedKey == null && fields[2] != null) {

            cachedKey = SecureChannel.toAesKey((byte[]) fields[2].value);

        }

        return cachedKey;

    }

    @Override
    public void loadFromCursor(Cursor cursor) {

        super.loadFromCursor(cursor);
        cachedKey = null;

    }

    /**
     * Removes dependent rows by this friend's id before the friend row itself. A row without an
     * id, one never saved, is left untouched and nothing is deleted.
     */
    public void deleteWithDependents(DatabaseHelper h) {

        Long friendId = this.getId();

        if (friendId != null) {

            RoomMemberTable.INSTANCE.deleteByColumn(h, friendId);
            MessagesTable.INSTANCE.deleteByColumn(h, friendId);
            SentRequestsTable.INSTANCE.deleteByColumn(h, friendId);
            ReceivedRequestsTable.INSTANCE.deleteByColumn(h, friendId);
            ReceivedRequestsArchiveTable.INSTANCE.deleteByColumn(h, friendId);
            super.delete(h);

        }

    }

    /**
     * Expires incoming and deletes unsent messages for this friend. resetAll also clears the last
     * message time and the draft. The received time and attentionC are always reset, then saved.
     */
    public void reset (DatabaseHelper h, boolean resetAll) {

        Long id = this.getId();

        MessagesTable.INSTANCE.expireIncomingByFriend(h, id);
        MessagesTable.INSTANCE.deleteUnsentByFriend(h, id);

        if (resetAll) {

            this.setLastMessageTime(0L);
            this.setUnsentMessage("");

        }

        this.setLastReceivedMessageTime(0L);
        // -1 is the attentionC column default.
        this.setAttentionC(-1);
        this.save(h);

    }

    @Override
    public String toString() {

        // With no given name this yields "#" plus the userId.
        return FriendsTable.displayName(this.getUserId(), this.getGivenName());

    }

}
