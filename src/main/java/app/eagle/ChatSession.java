package app.eagle;

import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.MessagePacketRow;
import al.bts.eagle.database.MessagePacketTable;
import al.bts.eagle.database.MessageRow;
import al.bts.eagle.database.MessagesTable;

import android.database.Cursor;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send state of one chat. At most one message is queued at a time.
 */
class ChatSession {

    final ChatService s;

    final FriendRow chat;
    final boolean isGroup;
    private long peerId;
    private long groupId;

    private MessageRow queuedMessage;
    JSONObject payload;

    ChatSession(ChatService s, FriendRow chat) {
        this.s = s;
        queuedMessage = null;
        this.chat = chat;
        isGroup = chat.isRequest();
        // peerId and groupId start from the last sent message. If that row is missing, the latest
        // earlier message in this chat is used; with none, both are 0.
        peerId = chat.getLastSentMessageId();
        Cursor cursor = MessagesTable.INSTANCE.queryById(s.database, peerId);
        if (cursor.moveToNext()) {
            groupId = MessagesTable.INSTANCE.getMyTime(cursor);
        } else {
            // The first cursor is closed before the variable is replaced. The close at the end
            // handles whichever cursor is open.
            cursor.close();
            cursor = MessagesTable.INSTANCE.queryLatestBefore(s.database, chat.getId(), peerId);
            if (cursor.moveToNext()) {
                peerId = MessagesTable.INSTANCE.readId(cursor);
                groupId = MessagesTable.INSTANCE.getMyTime(cursor);
            } else {
                peerId = groupId = 0;
            }
        }
        cursor.close();
    }

    public void finishSend(String id) {
        // A null id means the send failed, and the queued row is deleted. Otherwise the message
        // becomes the chat's last sent one, and a packet row links the id to it.
        if (id!=null) {
            peerId = queuedMessage.getId();
            groupId = queuedMessage.getMyTime();
            chat.setLastSentMessageId(peerId);
            chat.setLastMessageTime(groupId);
            chat.save(s.database);
            MessagePacketRow next = new MessagePacketRow(Objects.requireNonNull(MessagePacketTable.INSTANCE));
            next.setPacketId(id);
            next.setMessageId(peerId);
            next.setLinkId(chat.getId());
            next.save(s.database);
        } else {
            queuedMessage.delete(s.database);
        }
        // Cleared in both cases so the next queueMessage builds a new row.
        queuedMessage = null;
    }

    public void queueMessage(final String content, final long time) throws JSONException {
        // While a message is queued, further calls do nothing and payload keeps the earlier
        // message.
        if (queuedMessage ==null) {
            queuedMessage = new MessageRow(Objects.requireNonNull(MessagesTable.INSTANCE));
            queuedMessage.setLinkId(chat.getId());
            if (isGroup) {
                queuedMessage.setRoomOrder(chat.getLastReceivedMessageTime());
            } else {
                queuedMessage.setReceivedTime(chat.getLastReceivedMessageTime());
            }
            queuedMessage.setType(0);
            queuedMessage.setMyTime(time);
            queuedMessage.setContent(content);
            queuedMessage.save(s.database);
            // The payload carries the previous message's peerId and groupId. finishSend replaces
            // them only after a successful send.
            payload = SecureChannel.encryptJson(
                    ChatService.buildMessageJson(queuedMessage.getId(), peerId, groupId, time, content),
                    chat.getSecretKey()
            );
        }
    }
}
