/*
 * Holds the sending state for one chat: the id and time of the last message sent, and at most one
 * queued outgoing message. The constructor restores that state from the chat row and
 * MessagesTable. queueMessage saves the outgoing row and builds its encrypted payload, and
 * finishSend must follow with the send result. A packet id commits the message as last sent and
 * records a MessagePacketRow linking packet, message and chat, while null deletes the queued row.
 * Until finishSend runs, further queueMessage calls leave the queued message and payload
 * unchanged.
 */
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

class ChatSession {

    final ChatService service;

    final FriendRow chat;
    final boolean isGroup;
    /**
     * Id and my-time of the last message confirmed sent; both 0 when the chat has none.
     */
    private long lastSentId;
    private long lastSentTime;

    private MessageRow queuedMessage;
    JSONObject payload;

    ChatSession(ChatService service, FriendRow chat) {
        this.service = service;
        queuedMessage = null;
        this.chat = chat;
        isGroup = chat.isRoom();
        // lastSentId and lastSentTime start from the last sent message. If that row is missing, the
        // latest earlier message in this chat is used; with none, both are 0.
        lastSentId = chat.getLastSentMessageId();
        Cursor cursor = MessagesTable.INSTANCE.queryById(service.database, lastSentId);
        // moveToNext on a fresh cursor moves to its first row, so this only tests whether the
        // stored id still exists. Example: stored id 42 was deleted and the latest earlier row has
        // id 40, so lastSentId becomes 40 with that row's time.
        if (cursor.moveToNext()) {
            lastSentTime = MessagesTable.INSTANCE.getMyTime(cursor);
        } else {
            // The first cursor is closed before the variable is reassigned; the close after the
            // branch closes whichever cursor is current, so both are released.
            cursor.close();
            cursor = MessagesTable.INSTANCE.queryLatestBefore(service.database, chat.getId(), lastSentId);
            if (cursor.moveToNext()) {
                lastSentId = MessagesTable.INSTANCE.readId(cursor);
                lastSentTime = MessagesTable.INSTANCE.getMyTime(cursor);
            } else {
                lastSentId = lastSentTime = 0;
            }
        }
        cursor.close();
    }

    public void finishSend(String id) {
        // A null id means the send failed: the saved row is deleted and the last-sent state stays
        // as it was, so the next payload still refers to the previous message.
        if (id!=null) {
            lastSentId = queuedMessage.getId();
            lastSentTime = queuedMessage.getMyTime();
            // Saving these on the chat row lets a ChatSession built later restore the same state
            // in its constructor.
            chat.setLastSentMessageId(lastSentId);
            chat.setLastMessageTime(lastSentTime);
            chat.save(service.database);
            MessagePacketRow packet = new MessagePacketRow(Objects.requireNonNull(MessagePacketTable.INSTANCE));
            packet.setPacketId(id);
            packet.setMessageId(lastSentId);
            packet.setLinkId(chat.getId());
            packet.save(service.database);
        } else {
            queuedMessage.delete(service.database);
        }
        // Cleared on both paths, which lets the next queueMessage create a new row.
        queuedMessage = null;
    }

    public void queueMessage(final String content, final long time) throws JSONException {
        // When a message is already queued the call does nothing, even with different content, and
        // the earlier payload stays.
        if (queuedMessage ==null) {
            queuedMessage = new MessageRow(Objects.requireNonNull(MessagesTable.INSTANCE));
            queuedMessage.setLinkId(chat.getId());
            if (isGroup) {
                // For rooms the chat's last received time is stored as room order; for direct
                // chats the same value is stored as received time.
                queuedMessage.setRoomOrder(chat.getLastReceivedMessageTime());
            } else {
                queuedMessage.setReceivedTime(chat.getLastReceivedMessageTime());
            }
            queuedMessage.setType(0);
            queuedMessage.setMyTime(time);
            queuedMessage.setContent(content);
            // Saved first; the payload below takes its message id from queuedMessage.getId().
            queuedMessage.save(service.database);
            // The payload carries the previous message's lastSentId and lastSentTime. finishSend
            // replaces them only after a successful send.
            payload = SecureChannel.encryptJson(
                    ChatService.buildMessageJson(queuedMessage.getId(), lastSentId, lastSentTime, time, content),
                    chat.getSecretKey()
            );
        }
    }
}
