/*
 * Keeps one account session per process: it opens the encrypted database, holds the key material,
 * sends JSON packets through Google Cloud Messaging and applies incoming packets to the friend,
 * room and message tables. Incoming bundles enter through handleGcmMessage; while the database is
 * closed they are saved in the plain queue table and replayed by processQueuedPackets after
 * openAccount, otherwise they are decrypted and routed by dispatch to one handler per packet type.
 * Outgoing packets are built as JSON, encrypted by SecureChannel and sent by sendBundle, whose
 * packet id is stored with messages and later matched by delivery acknowledgements. The instance
 * monitor guards the session fields (database, keyStore, userId, pin, lock state), while
 * FriendsTable.instance and MessagesTable.INSTANCE serialize changes to friend rows and message
 * rows. Settings read from shared preferences at construction drive notifications, sounds and
 * vibration.
 */
package app.eagle;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.util.Base64;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;

import javax.crypto.SecretKey;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import al.bts.eagle.database.EncryptedDatabaseHelper;
import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.GroupRow;
import al.bts.eagle.database.GroupsTable;
import al.bts.eagle.database.MessagePacketRow;
import al.bts.eagle.database.MessagePacketTable;
import al.bts.eagle.database.MessageRow;
import al.bts.eagle.database.MessagesTable;
import al.bts.eagle.database.PlainDatabaseHelper;
import al.bts.eagle.database.QueueRow;
import al.bts.eagle.database.QueueTable;
import al.bts.eagle.database.ReceivedRequestRow;
import al.bts.eagle.database.ReceivedRequestsArchiveRow;
import al.bts.eagle.database.ReceivedRequestsArchiveTable;
import al.bts.eagle.database.ReceivedRequestsTable;
import al.bts.eagle.database.RoomMemberRow;
import al.bts.eagle.database.RoomMemberTable;
import al.bts.eagle.database.RoomMessageStatusRow;
import al.bts.eagle.database.RoomMessageStatusTable;
import al.bts.eagle.database.RowNotFoundException;
import al.bts.eagle.database.SentRequestRow;
import al.bts.eagle.database.SentRequestsTable;
import al.bts.eagle.database.SettingsTable;

/**
 * Every public method that reads or writes chat data uses the database field, so callers must open
 * a session (openAccount, createAccount, importDatabase or changePassword) before using them.
 */
public class ChatService {
    /**
     * Set once by getInstance; nothing in this class clears it, so the settings and GCM client
     * built in the constructor live for the whole process.
     */
    private static volatile ChatService instance;
    private final Context context;
    /**
     * Unencrypted store for the packet queue; it stays usable while the encrypted database is
     * closed, and processQueuedPackets deletes plain.db if replaying it throws.
     */
    private final PlainDatabaseHelper localDb;
    /**
     * Null whenever no session is open; handleGcmMessage and acknowledgeMessage use this null
     * check to choose between queueing a packet and handling it at once, and closeDatabase sets it
     * back to null.
     */
    public volatile EncryptedDatabaseHelper database;
    /**
     * Built from the open database by loadAccountKeys and cleared by closeDatabase; sendEncrypted,
     * sendPacket and dispatch all go through it, so they need an open session.
     */
    private volatile SecureChannel keyStore;
    /**
     * Assigned from outside this class; checkSessionTimeout closes the session only when it is
     * null or a LoginActivity.
     */
    public volatile Activity activity;
    /**
     * Read from the settings table by loadAccountKeys or set by saveUserId; it is also put under
     * bundle key "1" of every encrypted packet and into each packet id.
     */
    private volatile String userId;
    /**
     * SystemClock.elapsedRealtime stamp written by startLockTimer and touchSession, compared with
     * 180000 ms in checkSessionLocked and with 1800000 ms in checkSessionTimeout; 0 means no
     * activity is recorded.
     */
    private volatile long lastActiveTime = 0;
    /**
     * Set by startLockTimer after an account is opened or imported; checkSessionLocked clears it
     * once more than 180000 ms passed since lastActiveTime.
     */
    private volatile boolean locked = false;
    /**
     * In-memory copy of the "signedIn" preference, changed only through setSignedIn; the code
     * stores 0, 1 and 2, and isSignedOut and isSignedInFully test for 0 and 2.
     */
    private volatile int signedInState;
    /**
     * 0 when no account database is in use, 1 when enc_eagle.db is the account, 2 when eagle.db
     * is; isSignedIn tests for non-zero and isDatabaseEncrypted for 1.
     */
    private volatile int accountState;
    /**
     * Mirrors the "fakePassword" preference so openFakeAccount can compare an entry before any
     * database is open.
     */
    private String fakePassword;
    private String regId;
    /**
     * Held only while a session is open: closeDatabase and a wrong checkPin clear it, and
     * verifyPassword reloads it from the settings table.
     */
    private String pin;
    /**
     * Cleared while processQueuedPackets replays stored packets and copied into broadcast intents,
     * so showNotification skips sound, vibration and poke handling for replayed events.
     */
    private boolean realNotification = true;
    /**
     * Static and only incremented, so two packets built in the same millisecond still get
     * different packet ids.
     */
    private volatile static int messageCounter = 0;
    /**
     * Notification id whose poke sound is playing, 0 when none; stopPokeSoundFor and
     * replayPokeSound compare against it.
     */
    private long pokeId = 0;
    /**
     * elapsedRealtime of the last notification sound; showNotification waits more than 3000 ms
     * before playing the next one.
     */
    private long lastSoundTime = 0;
    /**
     * elapsedRealtime of the last vibration, throttled the same way as lastSoundTime.
     */
    private long lastVibrateTime = 0;
    /**
     * Cached by loadSettings from the default preferences; afterwards only enableNotifications
     * changes it, and showNotification posts nothing while it is false.
     */
    boolean notificationsEnabled;
    /**
     * Null when the sound preference is empty; passed as is to the notification builder.
     */
    Uri notificationSoundUri;
    /**
     * Null when the preference is empty or no ringtone exists for the uri; playInAppSound and the
     * poke code check for null before playing.
     */
    Ringtone inAppSound, pokeSound;
    /**
     * elapsedRealtime at which the poke sound was last started; showNotification and
     * replayPokeSound use it to time the 10000 ms playing window.
     */
    long lastPokeSoundTime = 0;
    /**
     * 0 selects the default vibration, 1 a fixed pattern, any other value no vibration (see
     * showNotification).
     */
    int vibrateMode;
    boolean roomSoundEnabled;
    boolean roomVibrateEnabled;
    int messageReadTime;
    boolean enterKeySends;
    /**
     * notificationIcon holds a drawable resource id chosen in loadSettings from a boolean
     * preference, not the boolean itself.
     */
    int actionBarColor, notificationIcon, fontSize;

    /**
     * One client serves both registration (gcm.register) and upstream sending (gcm.send).
     */
    final GoogleCloudMessaging gcm;

    /**
     * Runs once, from getInstance; context is kept for the life of the process.
     */
    private ChatService(Context context) {
        this.context = context;
        localDb = new PlainDatabaseHelper(context);
        gcm = GoogleCloudMessaging.getInstance(context);

        // loadSettings throws a RuntimeException on bad stored values, for example
        // NumberFormatException from Integer.parseInt on a list preference, or a failure opening
        // eagle.db.
        try {
            loadSettings();
        } catch (RuntimeException e) {
            // Clears both preference files and loads again, so broken settings fall back to the
            // XML defaults and the user is told with a toast.
            resetPreferences();
            Toast.makeText(context, R.string.toast_reset_settings, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as the two-argument form with scheduling on, so the first call through this overload
     * also schedules the daily registration alarm.
     */
    public static ChatService getInstance(Context context) {
        return getInstance(context, true);
    }

    /**
     * Synchronized on the class so concurrent first calls build only one instance;
     * scheduleNextRegistration matters only on that first call, later calls just return the
     * instance.
     */
    public synchronized static ChatService getInstance(Context context, boolean scheduleNextRegistration) {
        if (instance == null) {
            instance = new ChatService(context);
            if (scheduleNextRegistration) {
                instance.scheduleDailyRegistration();
            }
        }
        return instance;
    }

    /**
     * closeDatabase calls database.close(), so callers must only reach this with an open database;
     * afterwards the lock flag and the activity stamp are reset as well.
     */
    private void resetSession() {
        synchronized (this) {
            closeDatabase();

            locked = false;
            lastActiveTime = 0;
        }
    }

    /**
     * The first alarm fires after the rest of a day measured from the stored "registerAlarm" time,
     * then every INTERVAL_DAY. Example: registered 20 hours ago gives a 4-hour delay; no stored
     * time defaults to one day ago, giving 0; more than a day ago is negative and clamped to 0, so
     * the alarm fires at once.
     */
    private void scheduleDailyRegistration() {
        long currentTime = System.currentTimeMillis();
        // Wall-clock time is only used to compute the remaining delay; the delay is then added to
        // elapsedRealtime, because the alarm type is ELAPSED_REALTIME_WAKEUP.
        long adjustedUpdateTime = AlarmManager.INTERVAL_DAY - (currentTime -
                context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).getLong("registerAlarm", currentTime - AlarmManager.INTERVAL_DAY));
        // A stored time more than one day old yields a negative delay; it is clamped so the first
        // alarm is not set in the past.
        if (adjustedUpdateTime < 0) {
            adjustedUpdateTime = 0;
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                adjustedUpdateTime + SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(context, 0, new Intent(context, MyBroadcastReceiver.class).setAction("re_register_alarm"), 0));
    }

    /**
     * On IOException regId keeps its previous value, so callers test regId afterwards rather than
     * relying on this call having succeeded.
     */
    private void registerGcm() {
        try {
            setRegId(gcm.register("YOUR_GCM_SENDER_ID"));
        } catch (IOException ignore) {
        }
    }

    /**
     * With a known user id the account identifies itself with an "si" packet; without one it sends
     * "su" together with the channel's public value through sendWithKey. Returns whether the
     * bundle was handed to GCM.
     */
    private boolean syncUserInfo() {
        boolean result;
        JSONObject jsonObj = new JSONObject();
        try {
            if (hasUserId()) {
                jsonObj.put("type", "si");
                result = sendEncrypted(jsonObj);
            } else {
                jsonObj.put("type", "su");
                result = sendWithKey(jsonObj, keyStore);
            }
            // Only moves the state from 0 to 1; a session already at 2 is left there.
            if (result && signedInState == 0) {
                setSignedIn(1);
            }
        } catch (JSONException e1) {
            result = false;
        }
        return result;
    }

    // replays the packets that arrived while the database was locked
    private void processQueuedPackets() {
        // Queue entries are either acknowledgements stored by acknowledgeMessage, recognised by
        // their "packetId" field and passed to markDeliveredToServer, or bundle fields stored by
        // queuePacket, which are decrypted with the session key and dispatched like live packets.
        // Must run after loadAccountKeys, since it needs keyStore and database.
        try {
            // Cleared before the replay so every broadcast and notification raised while replaying
            // carries realNotification=false; the finally block restores it even when the replay
            // throws.
            realNotification = false;
            Cursor cursor = QueueTable.INSTANCE.queryAll(localDb);
            while (cursor.moveToNext()) {
                // Per-entry errors are swallowed so one unreadable entry does not stop the
                // remaining ones from being replayed.
                try {
                    JSONObject packet = new JSONObject(QueueTable.INSTANCE.getValue(cursor));
                    String packetId = packet.optString("packetId", null);
                    if (packetId != null) {
                        markDeliveredToServer(packetId);
                        continue;
                    }
                    dispatch(keyStore.decryptWithSessionKey(packet));
                } catch (JSONException | RuntimeException ignore) {
                }
            }
            cursor.close();
            // When entries were replayed the queue is emptied and the placeholder notifications
            // that queuePacket posted under id -1 are cancelled.
            if (cursor.getCount() > 0) {
                QueueTable.INSTANCE.deleteAll(localDb);
                cancelNotifications(-1L);
            }
        } catch (RuntimeException e) {
            // A failure of the queue itself drops the whole plain.db and rethrows; openAccount
            // catches the RuntimeException and shows an error toast.
            localDb.close();
            context.deleteDatabase("plain.db");
            throw e;
        } finally {
            realNotification = true;
        }
    }

    /**
     * Removes the files recorded by importDatabase and exportDatabase, clears every PREF_PROPERTY
     * value (signedIn, regId, fakePassword, appVersion and the rest), closes an open session and
     * deletes enc_eagle.db. In-memory fields such as signedInState and accountState are left for
     * the callers to update.
     */
    private void wipeAccountData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE);
        new File(sharedPreferences.getString("importFile", "")).delete();
        new File(sharedPreferences.getString("exportFile", "")).delete();
        sharedPreferences.edit().clear().apply();
        if (database != null) {
            resetSession();
        }
        context.deleteDatabase("enc_eagle.db");
    }

    /**
     * Ordered broadcast limited to the app package; realNotification tells receivers whether the
     * event comes from a replayed packet.
     */
    private void notifySignIn() {
        Intent intent = new Intent("al.bts.eagle.sign_in").setPackage("al.bts.eagle").putExtra("realNotification", realNotification);
        context.sendOrderedBroadcast(intent, null);
    }

    // mode 0 copies the file as it is, mode 1 and 2 convert its content with the password;
    // returns 3 on success, 2 if a file is missing, 1 on other I/O errors and 0 if the conversion failed
    private static int copyFile(File source, File destination, int mode, String password) {
        // Mode 0 copies with FileChannel.transferTo; any other mode reads the whole file into one
        // byte array sized by source.length(), so the file must fit in an int-sized array. Mode 1
        // encrypts and every other non-zero mode decrypts with the password.
        FileInputStream rawInput = null;
        FileOutputStream rawOutput = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            if (mode == 0) {
                rawInput = new FileInputStream(source);
                rawOutput = new FileOutputStream(destination);
                FileChannel inChannel = rawInput.getChannel();
                FileChannel outChannel = rawOutput.getChannel();
                inChannel.transferTo(0L, inChannel.size(), outChannel);
            } else {
                input = new FileInputStream(source);
                int length = (int) source.length();
                int offset = 0;
                byte[] data = new byte[length];
                int read;
                // Reads until read returns 0 or -1; once offset reaches length the requested count
                // is 0, read returns 0 and the loop ends with the array full.
                while ((read = input.read(data, offset, length - offset)) > 0) {
                    offset += read;
                }
                byte[] converted;
                if (mode == 1) {
                    converted = SecureChannel.pbeEncrypt(password, data);
                } else {
                    converted = SecureChannel.pbeDecrypt(password, data);
                }
                // A failed conversion returns 0 before the destination stream is opened, so no
                // partial output file is written.
                if (converted == null) {
                    return 0;
                }
                output = new FileOutputStream(destination);
                output.write(converted);
            }
            return 3;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and is caught first; it covers
            // both a missing source and a destination that cannot be created.
            return 2;
        } catch (IOException e) {
            return 1;
        } finally {
            // Closes only the streams that were opened: the raw pair for mode 0, the converting
            // pair otherwise.
            if (rawInput != null) {
                try {
                    rawInput.close();
                } catch (IOException ignore) {
                }
            } else if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                }
            }
            if (rawOutput != null) {
                try {
                    rawOutput.close();
                } catch (IOException ignore) {
                }
            } else if (output != null) {
                try {
                    output.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * A null target sends "roMM" to the whole room; a target sends "roM" to that one member, which
     * is how sendMessage answers a member's resend request. The message body is encrypted with the
     * room key and the whole packet again by keyStore in sendPacket. Returns the packet id, or
     * null on a JSON error or failed send.
     */
    private String sendRoomMessagePacket(long myMsgId, long myMsgPrevId, long myMsgPrevTime, long myMsgTime, String message,
                                         FriendRow roomRow, String target) {
        String packetId = null;
        try {
            JSONObject jsonData = buildMessageJson(myMsgId, myMsgPrevId, myMsgPrevTime, myMsgTime, message);

            JSONObject jsonObj = target == null ?
                    new JSONObject().put("type", "roMM") :
                    new JSONObject().put("type", "roM").put("to", target);
            // The room is named by its user id so receivers find the room row and its key by it.
            packetId = sendPacket(jsonObj.put("room", roomRow.getUserId())
                    .put("eMessage", SecureChannel.encryptJson(jsonData, roomRow.getSecretKey())));
        } catch (JSONException ignore) {
        }
        return packetId;
    }

    /**
     * Builds the one-to-one "m" packet encrypted with the friend's key; returns the packet id or
     * null on failure.
     */
    private String sendMessagePacket(long myMsgId, long myMsgPrevId, long myMsgPrevTime, long myMsgTime, String message, JSONArray readIds, FriendRow friendRow) {
        String packetId = null;
        try {
            JSONObject jsonData = buildMessageJson(myMsgId, myMsgPrevId, myMsgPrevTime, myMsgTime, message);
            // Read receipts ride along as "rMIds", so the peer's handleMessage marks them read
            // without a separate "mr" packet.
            if (readIds != null) {
                jsonData.put("rMIds", readIds);
            }

            packetId = sendPacket(new JSONObject().put("type", "m").put("to", friendRow.getUserId())
                    .put("eMessage", SecureChannel.encryptJson(jsonData, friendRow.getSecretKey())));
        } catch (JSONException ignore) {
        }
        return packetId;
    }

    /**
     * Wraps name, base64 key and group name as "eFriendInfo", encrypted with
     * keyStore.encryptWithSharedKey; a null key blob is written as "", which handleFriendInfo
     * reads back as "no key".
     */
    private JSONObject buildFriendInfo(String displayName, byte[] aesKeyBlob, String group) throws JSONException {
        JSONObject jsonFriendInfo = new JSONObject().put("name", displayName).put("key", aesKeyBlob == null ? "" : Base64.encodeToString(aesKeyBlob, Base64.DEFAULT))
                .put("group", group);
        return new JSONObject().put("eFriendInfo", keyStore.encryptWithSharedKey(jsonFriendInfo));
    }

    /**
     * The preference is written before the field, so the state survives a restart and loadSettings
     * reads it back.
     */
    private void setSignedIn(int state) {
        context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).edit()
                .putInt("signedIn", state).apply();
        signedInState = state;
    }

    /**
     * Makes the stored member list of a room equal the requested list: stored members that are not
     * requested are deleted, and requested members that are not stored are inserted with status 2.
     * Members already stored keep their row and status.
     */
    private void syncRoomMembers(FriendRow friendRow, String requesterId, JSONArray requestedMemberIds) throws JSONException {
        long roomId = friendRow.getId();
        String member;
        HashSet<String> newMembers = new HashSet<>();
        for (int i = requestedMemberIds.length() - 1; i >= 0; --i) {
            member = requestedMemberIds.getString(i);
            newMembers.add(member);
        }
        // Own id is swapped for the requester. Example: requester B sends [A (self), C] and the
        // set becomes {B, C}; if own id is not listed, B is not added.
        if (newMembers.remove(userId)) {
            newMembers.add(requesterId);
        }

        // remove all requested members that already are a member
        boolean wasInvited;
        Cursor roomMembers = RoomMemberTable.INSTANCE.queryByColumn(database, roomId);
        // Each stored member found in the set is removed from it, so after the loop the set holds
        // only ids that still need a row.
        while (roomMembers.moveToNext()) {
            wasInvited = newMembers.remove(RoomMemberTable.INSTANCE.getMemberUserId(roomMembers));
            if (!wasInvited) {
                // member is removed
                RoomMemberRow memberRow = new RoomMemberRow(RoomMemberTable.INSTANCE);
                memberRow.loadFromCursor(roomMembers);
                memberRow.delete(database);
            }
        }
        roomMembers.close();

        // add new members
        for (String mbr : newMembers) {
            RoomMemberRow memberRow = new RoomMemberRow(RoomMemberTable.INSTANCE);
            memberRow.setLinkId(roomId);
            memberRow.setMemberUserId(mbr);
            memberRow.setStatus(2);
            memberRow.save(database);
        }
    }

    /**
     * Status only goes up. Example: stored 2, requested 1 returns without saving or broadcasting;
     * a missing member gets a new row with the requested status and a user-list broadcast.
     */
    private void upsertRoomMemberStatus(String memberUserId, long roomId, int status) {
        RoomMemberRow memberRow = new RoomMemberRow(RoomMemberTable.INSTANCE);
        try {
            memberRow.loadFirst(RoomMemberTable.INSTANCE.queryByMember(database, roomId, memberUserId));
            if (memberRow.getStatus() >= status) {
                return;
            }
        } catch (RowNotFoundException e) {
            memberRow.setLinkId(roomId);
            memberRow.setMemberUserId(memberUserId);
        }
        memberRow.setStatus(status);
        memberRow.save(database);
        sendBroadcastAction("al.bts.eagle.userlist_update");
    }

    /**
     * One-to-one messages store committedStatus on the message row. For rooms the member's status
     * is raised to memberStatus and committedStatus is stored per member in
     * RoomMessageStatusTable. A delivery broadcast follows, except when the room status row
     * already had that value.
     */
    private void updateMessageStatus(String userId, MessageRow msgRow, boolean isRoom, int committedStatus, int memberStatus) {
        if (!isRoom) {
            msgRow.setStatus(committedStatus);
            msgRow.save(database);
        } else {
            upsertRoomMemberStatus(userId, msgRow.getLinkId(), memberStatus);

            RoomMessageStatusRow statRow = new RoomMessageStatusRow(RoomMessageStatusTable.INSTANCE);
            try {
                statRow.loadFirst(RoomMessageStatusTable.INSTANCE.queryByMessageAndUser(database, msgRow.getId(), userId));
                // An equal stored status returns early, so repeated acknowledgements cause neither
                // a write nor a delivery broadcast.
                if (statRow.getStatus() == committedStatus) {
                    return;
                }
            } catch (RowNotFoundException e) {
                statRow.setMemberUserId(userId);
                statRow.setMessageId(msgRow.getId());
                statRow.setLinkId(msgRow.getLinkId());
            }
            statRow.setStatus(committedStatus);
            statRow.save(database);
        }
        notifyDelivery(msgRow.getLinkId());
    }

    /**
     * Handles both request packets: "r0" carries the peer's request and "r1" the peer's reply.
     * Each secret token this account stored for the peer is tested against hash(token + peer
     * publicKeyY); a match derives the shared key from publicKeyY, makes the row status 2, syncs
     * it with sendFriendUpdate, answers "r0" with "r1", and deletes both request tables. An "r0"
     * that matches no token is stored for a later verifyFriendRequest or confirmRequest.
     */
    private void handleRequestResponse(String messageType, String userId, BigInteger publicKeyY, String hash, String packetId) {
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        synchronized (FriendsTable.instance) {
            try {
                friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, userId));
                // An "r1" for a row already at status 2 has nothing left to do.
                if (messageType.equals("r1")) {
                    if (friendRow.getStatus() == 2) {
                        return;
                    }
                } else {
                    // save packet id to detect duplicate requests
                    ReceivedRequestsArchiveRow archiveRow = new ReceivedRequestsArchiveRow(ReceivedRequestsArchiveTable.INSTANCE);
                    // For "r0", the packet id is archived per friend row; a second packet with the
                    // same id is found in the archive and dropped.
                    try {
                        archiveRow.loadFirst(ReceivedRequestsArchiveTable.INSTANCE.queryByPacket(database, friendRow.getId(), packetId));
                        return;
                    } catch (RowNotFoundException ignore) {
                        archiveRow.setLinkId(friendRow.getId());
                        archiveRow.setPacketId(packetId);
                        archiveRow.save(database);
                    }
                }

                // search for your own token
                long rowId = friendRow.getId();
                Cursor requestRows = SentRequestsTable.INSTANCE.queryByColumn(database, friendRow.getId());
                try {
                    String token;
                    while (requestRows.moveToNext()) {
                        token = SentRequestsTable.INSTANCE.getSecret(requestRows);
                        // The peer hashed the token together with its own public value, so a
                        // matching hash is tested against both values, not the token alone.
                        if (!SecureChannel.verifyHash(token + publicKeyY.toString(), hash)) {
                            continue;
                        }
                        // request can be accepted
                        boolean notify = friendRow.getStatus() != 2;
                        if (notify) {
                            friendRow.setStatus(2);
                            friendRow.setAttentionR(3);
                        }
                        // The shared AES key comes from this account's key pair and the peer's
                        // public value; the peer derives the same key on its side.
                        friendRow.setAesKey(keyStore.deriveSharedKey(publicKeyY).getEncoded());

                        sendFriendUpdate(friendRow);

                        if (messageType.equals("r0")) {
                            // If the "r1" reply cannot be sent, break jumps to the request-saving
                            // code below, which saves the row as it is at this point with
                            // attentionR 2 and stores this request.
                            if (!sendHashedRequest("r1", friendRow.getUserId(), token)) {
                                break;
                            }
                            // A value of 3, set just above for a new friend, is kept so the user
                            // still sees it; lower values are cleared.
                            if (friendRow.getAttentionR() < 3) {
                                friendRow.setAttentionR(0);
                            }
                        }
                        friendRow.save(database);

                        // delete all requests and tokens
                        ReceivedRequestsTable.INSTANCE.deleteByColumn(database, rowId);
                        // Both the received requests and this account's own tokens for the row are
                        // dropped once the key is agreed.
                        SentRequestsTable.INSTANCE.deleteByColumn(database, rowId);

                        if (notify) {
                            notifyNewFriend(friendRow);
                        }
                        return;
                    }
                } finally {
                    requestRows.close();
                }

                // An "r1" that matches no stored token is dropped and not kept as a request.
                if (messageType.equals("r1")) {
                    return;
                }

            } catch (RowNotFoundException e) {
                // "r1" from an unknown user is ignored; "r0" from an unknown user creates a row
                // with status 0.
                if (messageType.equals("r1")) {
                    // unknown user
                    return;
                }

                friendRow.setUserId(userId);
                friendRow.setStatus(0);
            }

            // save this request
            friendRow.setAttentionR(2);
            // attentionR 2 flags the pending request; the hash and public value are stored so
            // verifyFriendRequest can check a secret entered later.
            friendRow.save(database);

            ReceivedRequestRow receivedRequestRow = new ReceivedRequestRow(ReceivedRequestsTable.INSTANCE);
            receivedRequestRow.setLinkId(friendRow.getId());
            receivedRequestRow.setHash(hash);
            receivedRequestRow.setPublicKeyY(publicKeyY.toByteArray());
            receivedRequestRow.save(database);
        }
        // Runs after the FriendsTable lock is released, with the saved row id as notification id.
        notifyRequest(friendRow);
    }

    /**
     * Accepts an invitation only to this account's own room or from the user whose id ends the
     * room id, the room owner in the "r<nn>-<owner>" ids built by createRoom. Without friendInfo
     * the room key is decrypted with the sender's pairwise key and the room name with that room
     * key; with friendInfo the key, name and group come from data encrypted with keyStore's shared
     * key.
     */
    private void handleRoomInvite(String senderId, String roomId, JSONArray members, JSONObject encryptedInfo, JSONObject encryptedKey, JSONObject friendInfo) throws JSONException {
        if (!isOwnRoom(roomId) && !endsWithUserId(roomId, senderId)) {
            return;
        }

        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        try {
            // An unknown room gets a new row in group 1.
            friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, roomId));
        } catch (RowNotFoundException e) {
            // unknown group
            friendRow.setUserId(roomId);
            friendRow.setGroupId(1L);
        }

        JSONObject json;
        // friendInfo is absent when the invitation was built by another user, as in
        // sendRoomInvitation.
        if (friendInfo == null) {
            FriendRow senderRow = new FriendRow(FriendsTable.instance);
            try {
                senderRow.loadFirst(FriendsTable.instance.queryByUserId(database, senderId));
                // Invitations from someone who is not status 2 are dropped, since there is no
                // pairwise key to decrypt the room key with.
                if (senderRow.getStatus() != 2) {
                    // you are not friend with the sender, ignore the invitation.
                    return;
                }
            } catch (RowNotFoundException e) {
                // An unknown sender is stored with status 0 and told through sendFriendDeleted.
                senderRow.setStatus(0);
                senderRow.setUserId(senderId);
                senderRow.save(database);

                sendBroadcastAction("al.bts.eagle.userlist_update");

                sendFriendDeleted(senderId);
                return;
            }

            // The room key is stored on the room row first, so the next step can decrypt the room
            // info with getSecretKey.
            json = SecureChannel.decryptJson(encryptedKey, senderRow.getSecretKey());
            if (json == null) {
                return;
            }
            friendRow.setAesKey(Base64.decode(json.getString("key"), Base64.DEFAULT));

            json = SecureChannel.decryptJson(encryptedInfo, friendRow.getSecretKey());
            if (json == null) {
                return;
            }
            friendRow.setGivenName(json.getString("name"));

            // json is reused as the reply body: the "roARs" sent below then carries this account's
            // own eFriendInfo for the room.
            json = buildFriendInfo(friendRow.getGivenName(), friendRow.getAesKeyBlob(), getGroupName(friendRow.getGroupId()));

        } else {
            // Decrypted with the same shared key that buildFriendInfo encrypts with.
            json = keyStore.decryptWithSharedKey(friendInfo);
            if (json == null) {
                return;
            }
            friendRow.setAesKey(Base64.decode(json.getString("key"), Base64.DEFAULT));
            friendRow.setGivenName(json.getString("name"));
            // The group is looked up by name and created if missing, so the row always has a saved
            // group id.
            friendRow.setGroupId(getOrCreateGroupId(json.getString("group")));

            // Reply body without friend info; it is only sent below when the room is not this
            // account's own.
            json = new JSONObject();
        }

        // equals works even when a new row has no status value yet, where unboxing getStatus()
        // would not.
        boolean notify = !Integer.valueOf(2).equals(friendRow.getStatus());
        if (notify) {
            friendRow.setStatus(2);
            friendRow.setAttentionR(3);
        }
        friendRow.save(database);

        // The member list is synced after the room row is saved, because syncRoomMembers needs its
        // id.
        syncRoomMembers(friendRow, senderId, members);

        if (notify) {
            notifyNewRoom(friendRow);
        }

        // Replies "roARs" for others' rooms, addressed to the sender, and for own rooms only when
        // the invitation came without friendInfo.
        if (!isOwnRoom(roomId) || friendInfo == null) {
            json.put("type", "roARs").put("room", roomId);
            if (!isOwnRoom(roomId)) {
                json.put("to", senderId);
            }
            sendEncrypted(json);
        }
    }

    /**
     * Rooms unknown on this side are ignored. Passing own id as requester means own id stays in
     * the set when the list names it.
     */
    private void handleRoomMembersUpdate(String roomId, JSONArray members) throws JSONException {
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        try {
            friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, roomId));
            syncRoomMembers(friendRow, userId, members);
            sendBroadcastAction("al.bts.eagle.userlist_update");
        } catch (RowNotFoundException ignore) {
        }
    }

    /**
     * Applies one friend entry decrypted with the shared key; name and group always replace the
     * stored ones.
     */
    private void handleFriendInfo(String userId, JSONObject json) throws JSONException {
        // decrypt and save the received info
        json = keyStore.decryptWithSharedKey(json);
        if (json == null) {
            return;
        }
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        try {
            friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, userId));
        } catch (RowNotFoundException e) {
            friendRow.setUserId(userId);
        }

        boolean notify;
        String aesKey = json.getString("key");
        // A "" key means the entry carries no key: the local key is cleared, and a row not at
        // status 2 moves to status 1; a row at status 2 keeps that status.
        if (aesKey.equals("")) {
            notify = false;
            friendRow.setAesKey(null);
            if (!Integer.valueOf(2).equals(friendRow.getStatus())) {
                friendRow.setStatus(1);
            }
        } else {
            // A real key makes the row status 2 and raises attention only when it was not 2
            // before.
            notify = !Integer.valueOf(2).equals(friendRow.getStatus());
            friendRow.setAesKey(Base64.decode(aesKey, Base64.DEFAULT));
            if (notify) {
                friendRow.setStatus(2);
                friendRow.setAttentionR(3);
            }
        }
        friendRow.setGivenName(json.getString("name"));
        friendRow.setGroupId(getOrCreateGroupId(json.getString("group")));

        friendRow.save(database);
        if (notify) {
            notifyNewFriend(friendRow);
        }
    }

    /**
     * Marks one of this account's messages as delivered. The key comes from the room row when
     * roomId is set, otherwise from the sender's row, and only status 2 rows are used.
     */
    private void handleSendConfirmation(String userId, JSONObject json, String roomId) throws JSONException {
        Cursor cursor = FriendsTable.instance.queryByUserId(database, roomId == null ? userId : roomId);
        try {
            if (cursor.moveToNext() && FriendsTable.instance.getStatus(cursor) == 2) {
                JSONObject holder = SecureChannel.decryptJson(json, FriendsTable.instance.getAesKey(cursor));
                if (holder != null) {
                    MessageRow msgRow = new MessageRow(MessagesTable.INSTANCE);
                    synchronized (MessagesTable.INSTANCE) {
                        // rMId was sent as a number; getString turns it into text for
                        // Long.parseLong. A missing message throws RowNotFoundException, which the
                        // outer catch ignores.
                        msgRow.loadFirst(MessagesTable.INSTANCE.queryById(database, Long.parseLong(holder.getString("rMId"))));
                        // Only raises the status, so a later, higher status such as 3 from
                        // markMessagesRead is never lowered to 2.
                        if (msgRow.getStatus() < 2) {
                            updateMessageStatus(userId, msgRow, roomId != null, 2, 2);
                        }
                    }
                }
            }
        } catch (RowNotFoundException ignore) {
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores one incoming chat message, fills gaps in the sender's message chain and acknowledges
     * it. The sender's id and time, (clientId, clientTime), identify a message as the (receivedId,
     * receivedTime) pair, and the sender's prevId/prevTime name the previous message of the chain.
     * Unknown senders and rows not at status 2 get an "mnd" reply instead.
     */
    private void handleMessage(String senderId, JSONObject json, String packetId, String roomId) throws JSONException {
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        try {
            // The room row for room messages, the sender's own row for one-to-one messages.
            friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, roomId == null ? senderId : roomId));
            if (friendRow.getStatus() == 2) {
                long friendId = friendRow.getId();
                if (roomId != null) {
                    // Any message from a room member proves membership, so the member's status is
                    // raised to 2.
                    upsertRoomMemberStatus(senderId, friendId, 2);
                }

                // A message that fails to decrypt is dropped without any reply.
                json = SecureChannel.decryptJson(json, friendRow.getSecretKey());
                if (json == null) {
                    return;
                }

                // Holds the messages lock from duplicate check to save, so two packets for the
                // same message cannot both pass the duplicate check.
                synchronized (MessagesTable.INSTANCE) {
                    long now = System.currentTimeMillis();

                    long clientId = Long.parseLong(json.getString("id"));
                    long clientTime = Long.parseLong(json.getString("time"));

                    MessageRow newMsgRow = new MessageRow(MessagesTable.INSTANCE);
                    int addedAttentionC = 0;
                    try {
                        // A row with this id and time may already exist, either as the real
                        // message or as a placeholder created when a later message named it as its
                        // predecessor.
                        newMsgRow.loadFirst(roomId == null ? MessagesTable.INSTANCE.queryPending(database, friendId, clientId, clientTime) :
                                MessagesTable.INSTANCE.queryPendingBySender(database, friendId, clientId, clientTime, senderId));

                        int status = newMsgRow.getStatus();
                        // A row with content, or with status 4, means the message is stored
                        // already; it is only acknowledged again.
                        if (newMsgRow.getContent() != null || status == 4) {
                            // already in the local database
                            if (roomId == null && status >= 2) {
                                // A one-to-one message already at status 2 or above gets a read
                                // receipt instead of a delivery marker.
                                sendMessagesRead(friendRow, new JSONArray().put(clientId));
                                return;
                            }
                            sendDeliveryMarker(friendRow, clientId, senderId);
                            return;
                        }
                        // A placeholder is replaced by a fresh row; a non-zero placeholder status
                        // adds one unread count, a zero status adds none.
                        addedAttentionC = status != 0 ? 1 : 0;
                        newMsgRow.delete(database);

                        newMsgRow = new MessageRow(MessagesTable.INSTANCE);
                    } catch (RowNotFoundException ignore) {
                        // A message not seen before adds one unread count.
                        ++addedAttentionC;
                    }

                    newMsgRow.setLinkId(friendId);
                    newMsgRow.setType(1);
                    newMsgRow.setReceivedId(clientId);
                    newMsgRow.setReceivedTime(clientTime);
                    newMsgRow.setMyTime(now);
                    newMsgRow.setContent(json.getString("content"));

                    if (roomId != null) {
                        // Room messages are ordered by findMinRoomOrder rather than by the
                        // sender's clock; lastReceivedMessageTime is kept at least roomOrder + 1,
                        // and sendRoomMessages later uses it as the order of this account's next
                        // room message.
                        long roomOrder = MessagesTable.INSTANCE.findMinRoomOrder(database, friendRow, senderId, clientTime);
                        newMsgRow.setSenderUserId(senderId);
                        newMsgRow.setRoomOrder(roomOrder);

                        if (friendRow.getLastReceivedMessageTime() < roomOrder + 1) {
                            friendRow.setLastReceivedMessageTime(roomOrder + 1);
                        }
                    } else if (friendRow.getLastReceivedMessageTime() < clientTime) {
                        // One-to-one messages move lastReceivedMessageTime forward to the sender's
                        // time, never back.
                        friendRow.setLastReceivedMessageTime(clientTime);
                    }

                    // Missing prevId or prevTime default to 0, which skips the gap check below.
                    long clientPrevId = Long.parseLong(json.optString("prevId", "0"));
                    long clientPrevTime = Long.parseLong(json.optString("prevTime", "0"));

                    if (clientPrevId != 0 && clientPrevTime != 0) {
                        // check whether the preceding message has been received
                        Cursor messageQueue = roomId == null ? MessagesTable.INSTANCE.queryPending(database, friendId, clientPrevId, clientPrevTime) :
                                MessagesTable.INSTANCE.queryPendingBySender(database, friendId, clientPrevId, clientPrevTime, senderId);

                        // The predecessor is unknown here, so a content-less placeholder is saved
                        // under its id and time and a resend is requested from the sender; the
                        // placeholder also counts as unread.
                        if (!messageQueue.moveToNext()) {
                            ++addedAttentionC;
                            MessageRow prevMsgRow = new MessageRow(MessagesTable.INSTANCE);

                            prevMsgRow.setLinkId(friendId);
                            prevMsgRow.setType(1);
                            prevMsgRow.setReceivedId(clientPrevId);
                            prevMsgRow.setReceivedTime(clientPrevTime);
                            prevMsgRow.setMyTime(now);

                            if (roomId != null) {
                                prevMsgRow.setSenderUserId(senderId);
                                // The placeholder takes the same room order as the new message, so
                                // it sorts next to it.
                                prevMsgRow.setRoomOrder(newMsgRow.getRoomOrder());
                            }
                            prevMsgRow.save(database);

                            sendResendRequest(friendRow, clientPrevId, senderId);
                        }
                        messageQueue.close();
                    }

                    newMsgRow.save(database);

                    friendRow.setLastMessageTime(now);
                    Integer oldAttentionC = friendRow.getAttentionC();
                    // Example: old count 3 plus 2 new gives 5; an old count of 0 or below is
                    // replaced by the new count, so -1 plus 1 gives 1.
                    if (addedAttentionC > 0) {
                        friendRow.setAttentionC(oldAttentionC > 0 ? addedAttentionC + oldAttentionC : addedAttentionC);
                    }
                    friendRow.save(database);

                    if (roomId == null) {
                        // Read receipts that the peer put into the message, see sendMessagePacket.
                        JSONArray readIds = json.optJSONArray("rMIds");
                        if (readIds != null) {
                            markMessagesRead(readIds);
                        }
                    }

                    // The delivery marker names the sender's own message id, so the sender's
                    // handleSendConfirmation finds its row.
                    sendDeliveryMarker(friendRow, clientId, senderId);

                    notifyMessage(friendRow, senderId);
                    return;
                }
            }
        } catch (RowNotFoundException e) {
            // Unknown sender or room: a row with status 0 is stored and the user list is
            // refreshed, then the "mnd" below answers the packet.
            friendRow.setUserId(roomId != null ? roomId : senderId);
            friendRow.setStatus(0);
            friendRow.save(database);

            sendBroadcastAction("al.bts.eagle.userlist_update");
        }
        // Reached for unknown senders and for rows not at status 2; the sender learns its packet
        // was not delivered.
        sendNotDelivered(packetId, senderId, roomId);
    }

    /**
     * Applies a batch of friend entries under the FriendsTable lock, in reverse order, with one
     * user-list broadcast at the end instead of one per entry.
     */
    private void handleFriendships(JSONArray friendships) throws JSONException {
        synchronized (FriendsTable.instance) {
            for (int i = friendships.length() - 1; i >= 0; i--) {
                JSONObject friendship = friendships.getJSONObject(i);
                handleFriendInfo(friendship.getString("from"), friendship.getJSONObject("eFriendInfo"));
            }
            sendBroadcastAction("al.bts.eagle.userlist_update");
        }
    }

    // stores a packet received while the database is locked
    private void queuePacket(JSONObject packet, String notificationType, String roomFlag) {
        // Stores the packet text in the plain queue; when notificationType is set it also posts a
        // notification under id -1, which processQueuedPackets cancels after replay.
        QueueRow queueRow = new QueueRow(QueueTable.INSTANCE);
        queueRow.setValue(packet.toString());
        queueRow.save(localDb);
        if (notificationType != null) {
            // Type "2" posts a poke through a throw-away row with id -1; any other non-null type
            // posts a generic notification that opens UserListActivity.
            if ("2".equals(notificationType)) {
                FriendRow friendRow = new FriendRow(FriendsTable.instance);
                friendRow.setId(-1L);
                notifyPoke(friendRow);
            } else {
                // The "room" extra is true when either roomFlag or notificationType is "3";
                // showNotification then applies the room sound and vibration switches.
                showNotification(new Intent().setPackage("al.bts.eagle").setClass(context, UserListActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("room", "3".equals(roomFlag) || "3".equals(notificationType)),
                        context.getString(R.string.label_app_name),
                        context.getString(R.string.notification_needs_attention), -1);
            }
        }
    }

    private boolean sendMessagesRead(FriendRow friendRow, JSONArray readIds) throws JSONException {
        // The ids are encrypted with the friend's key under "eRMIdsHolder", which
        // handleMessagesRead decrypts on the other side.
        return sendEncrypted(new JSONObject().put("type", "mr").put("to", friendRow.getUserId())
                .put("eRMIdsHolder", SecureChannel.encryptJson(new JSONObject().put("rMIds", readIds), friendRow.getSecretKey())));
    }

    private boolean sendRoomInvitation(String memberUserId, FriendRow roomRow, SecretKey memberKey) throws JSONException {
        // The room name and member list are encrypted with the room key, and the room key itself
        // with the member's pairwise key; handleRoomInvite on the other side decrypts them in the
        // reverse order.
        JSONObject jsonRoomName = new JSONObject().put("name", roomRow.getGivenName()).put("members", collectMembers(roomRow.getId()));
        return sendEncrypted(new JSONObject().put("type", "roA").put("room", roomRow.getUserId())
                .put("eRoomInfo", SecureChannel.encryptJson(jsonRoomName, roomRow.getSecretKey()))
                .put("to", memberUserId)
                .put("eMessage", SecureChannel.encryptJson(new JSONObject().put("key", Base64.encodeToString(roomRow.getAesKeyBlob(), Base64.DEFAULT)), memberKey)));
    }

    private boolean sendHashedRequest(String type, String target, String token) {
        boolean result = false;
        try {
            // The token itself never enters the packet; only hash(token + own public value) and
            // the public value are sent, and the peer checks the hash against tokens it knows.
            String publicKeyY = keyStore.getPublicValue().toString();
            String hash = SecureChannel.hashBase64(token + publicKeyY);
            result = sendEncrypted(new JSONObject().put("type", type).put("to", target).put("hash", hash).put("publicKeyY", publicKeyY));
        } catch (JSONException ignore) {
        }
        return result;
    }

    private boolean sendEncrypted(JSONObject jsonObj) {
        Bundle bundle = keyStore.encryptToBundle(jsonObj);
        // Key "1" carries the sender's user id and is added after encryption, outside the
        // encrypted fields.
        bundle.putString("1", userId);
        return sendBundle(bundle) != null;
    }

    /**
     * Used while no user id exists, at registration and sign-out; key "4" carries the channel's
     * public value instead of a user id.
     */
    private boolean sendWithKey(JSONObject jsonObj, SecureChannel channel) {
        Bundle bundle = channel.encryptToBundle(jsonObj);
        bundle.putString("4", channel.getPublicValue().toString());
        return sendBundle(bundle) != null;
    }

    private String sendBundle(Bundle bundle) {
        String packetId;
        try {
            // Format "c24-<userId>-<millis>-<counter>"; with no user id yet String.format writes
            // "null" in its place. The id is returned so messages can be matched with later "mdS",
            // "mdR" and "mnd" packets.
            packetId = String.format("c%d-%s-%d-%d", 24, userId, System.currentTimeMillis(), messageCounter++);
            gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", packetId, bundle);
        } catch (IOException e) {
            // A failed send yields null, which every caller treats as failure.
            packetId = null;
        }
        return packetId;
    }

    /**
     * Same as sendEncrypted but returns the packet id, which message senders store in
     * MessagePacketTable.
     */
    private String sendPacket(JSONObject jsonObj) {
        Bundle bundle = keyStore.encryptToBundle(jsonObj);
        bundle.putString("1", userId);
        return sendBundle(bundle);
    }

    static JSONObject buildMessageJson(long myMsgId, long myMsgPrevId, long myMsgPrevTime, long myMsgTime, String message) throws JSONException {
        // Every number is sent as a string; handleMessage parses them back with Long.parseLong.
        return new JSONObject().put("id", String.valueOf(myMsgId)).put("time", String.valueOf(myMsgTime)).put("content", message)
                .put("prevId", String.valueOf(myMsgPrevId)).put("prevTime", String.valueOf(myMsgPrevTime));
    }

    private void sendDeliveryMarker(FriendRow friendRow, long messageId, String userId) throws JSONException {
        JSONObject jsonObj = new JSONObject().put("type", "md").put("to", userId)
                .put("eRMIdHolder", SecureChannel.encryptJson(new JSONObject().put("rMId", messageId), friendRow.getSecretKey()));
        // Room markers carry the room id so the receiver decrypts with the room key rather than a
        // pairwise key.
        if (friendRow.isRoom()) {
            jsonObj.put("room", friendRow.getUserId());
        }
        sendEncrypted(jsonObj);
    }

    private void handleRoomLeave(String senderId, String roomId, String fake) {
        // Packets flagged "fake" with "1" are ignored entirely.
        if (!"1".equals(fake)) {
            // A leave sent by the room owner, per the room id suffix, removes the whole room; any
            // other sender only loses their member row.
            if (endsWithUserId(roomId, senderId)) {
                removeFriend(roomId);
            } else {
                RoomMemberRow memberRow = new RoomMemberRow(RoomMemberTable.INSTANCE);
                try {
                    memberRow.loadFirst(RoomMemberTable.INSTANCE.queryByFriendAndUser(database, roomId, senderId));
                    memberRow.delete(database);
                    sendBroadcastAction("al.bts.eagle.userlist_update");
                } catch (RowNotFoundException ignore) {
                }
            }
        }
    }

    private void handleMessagesRead(String userId, JSONObject json) throws JSONException {
        Cursor cursor = FriendsTable.instance.queryByUserId(database, userId);
        try {
            // Only status 2 rows can hold a valid key; anything else is ignored.
            if (cursor.moveToNext() && FriendsTable.instance.getStatus(cursor) == 2) {
                JSONObject holder = SecureChannel.decryptJson(json, FriendsTable.instance.getAesKey(cursor));
                if (holder != null) {
                    synchronized (MessagesTable.INSTANCE) {
                        // The delivery broadcast is sent only if at least one message status
                        // actually changed.
                        if (markMessagesRead(holder.getJSONArray("rMIds"))) {
                            notifyDelivery(FriendsTable.instance.readId(cursor));
                        }
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Re-sends one of this account's messages on request. The message must belong to this friend
     * or room row and still have status 0, so an id from another chat is never re-sent here; for
     * rooms it goes only to the requesting member.
     */
    private void handleResendRequest(String userId, JSONObject json, String roomId) throws JSONException {
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        try {
            friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, roomId == null ? userId : roomId));
            if (friendRow.getStatus() == 2) {
                if (roomId != null) {
                    upsertRoomMemberStatus(userId, friendRow.getId(), 2);
                }
                JSONObject holder = SecureChannel.decryptJson(json, friendRow.getSecretKey());
                if (holder != null) {
                    Cursor cursor = MessagesTable.INSTANCE.queryById(database, Long.parseLong(holder.getString("rMId")));
                    try {
                        if (cursor.moveToNext() && friendRow.getId() == MessagesTable.INSTANCE.readLinkId(cursor)
                                && MessagesTable.INSTANCE.getStatus(cursor) == 0) {
                            sendMessage(friendRow, cursor, userId);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (RowNotFoundException ignore) {
        }
    }

    /**
     * Raises each listed message to status 3 and never lowers it; unknown ids are skipped. Returns
     * true if any row changed.
     */
    private boolean markMessagesRead(JSONArray messageIds) throws JSONException {
        boolean changed = false;
        for (int i = messageIds.length() - 1; i >= 0; i--) {
            MessageRow messageRow = new MessageRow(MessagesTable.INSTANCE);
            try {
                messageRow.loadFirst(MessagesTable.INSTANCE.queryById(database, Long.parseLong(messageIds.getString(i))));
                if (messageRow.getStatus() < 3) {
                    messageRow.setStatus(3);
                    messageRow.save(database);
                    changed = true;
                }
            } catch (RowNotFoundException ignore) {
            }
        }
        return changed;
    }

    /**
     * Ordered broadcast with the chat row id; for rooms the sender id is added so receivers can
     * name the author.
     */
    private void notifyMessage(FriendRow friendRow, String senderUserId) {
        Intent intent = new Intent("al.bts.eagle.message").setPackage("al.bts.eagle").putExtra("id", friendRow.getId())
                .putExtra("realNotification", realNotification);
        if (friendRow.isRoom()) {
            intent.putExtra("senderUserId", senderUserId);
        }
        context.sendOrderedBroadcast(intent, null);
    }

    private void sendNotDelivered(String packetId, String userId, String roomId) throws JSONException {
        // Echoes the packet id so the sender's handleNotDelivered finds the message by packet and
        // chat.
        JSONObject jsonObj = new JSONObject().put("type", "mnd").put("to", userId).put("packetId", packetId).put("fsD", true);
        if (roomId != null) {
            jsonObj.put("room", roomId);
        }
        sendEncrypted(jsonObj);
    }

    /**
     * A null packet, from failed decryption, is ignored. "so" only signs out locally. Every other
     * packet first makes sure the state is 2; then the type picks one handler, and unknown types
     * and "si" do nothing.
     */
    private void dispatch(JSONObject packet) throws JSONException {
        if (packet != null) {
            String messageType = packet.getString("type");
            if ("so".equals(messageType)) {
                signOutLocally();
            } else {
                // The first packet after sign-in moves the state to 2 and broadcasts sign-in; for
                // "su" that packet carries the user id assigned to this account, which is saved
                // before returning.
                if (signedInState != 2) {
                    setSignedIn(2);
                    if ("su".equals(messageType)) {
                        saveUserId(packet.getString("userId"));
                        notifySignIn();
                        return;
                    }
                    notifySignIn();
                }
                switch (messageType) {
                    case "mRr":
                        handleResendRequest(packet.getString("from"), packet.getJSONObject("eRMIdHolder"), packet.optString("room", null));
                        break;
                    case "md":
                        handleSendConfirmation(packet.getString("from"), packet.getJSONObject("eRMIdHolder"), packet.optString("room", null));
                        break;
                    case "mdS":
                        markDeliveredToServer(packet.getString("packetId"));
                        break;
                    case "mdR":
                        handleDeliveredToRecipient(packet.getString("packetId"), packet.getString("from"), packet.optString("room", null));
                        break;
                    case "mnd":
                        handleNotDelivered(packet.getString("packetId"), packet.getString("from"), packet.optString("room", null));
                        break;
                    case "mr":
                        handleMessagesRead(packet.getString("from"), packet.getJSONObject("eRMIdsHolder"));
                        break;
                    case "r0":
                    // Both request types share one handler, which receives the type to tell them
                    // apart.
                    case "r1":
                        handleRequestResponse(packet.getString("type"), packet.getString("from"),
                                new BigInteger(packet.getString("publicKeyY")), packet.getString("hash"),
                                packet.optString("packetId", null));
                        break;
                    case "m":
                    // One-to-one and room messages share a handler; a "room" field selects the
                    // room row and its key.
                    case "roMM":
                        handleMessage(packet.getString("from"), packet.getJSONObject("eMessage"), packet.getString("packetId"),
                                packet.optString("room", null));
                        break;
                    case "roA":
                    // Both invitation types share a handler; only "roAM" is built with
                    // eFriendInfo, which switches handleRoomInvite to its shared-key path.
                    case "roAM":
                        handleRoomInvite(packet.getString("from"), packet.getString("room"), packet.getJSONArray("members"),
                                packet.getJSONObject("eRoomInfo"), packet.getJSONObject("eMessage"),
                                packet.optJSONObject("eFriendInfo"));
                        break;
                    case "roARs":
                        handleRoomAccepted(packet.getString("from"), packet.getString("room"));
                        break;
                    case "roJRq":
                        handleJoinRequest(packet.getString("from"), packet.getString("room"));
                        break;
                    case "roIRs":
                        handleRoomMembersUpdate(packet.getString("room"), packet.getJSONArray("members"));
                        break;
                    case "roD":
                    case "roDM":
                        handleRoomLeave(packet.getString("from"), packet.getString("room"), packet.optString("fake", null));
                        break;
                    case "dF":
                        removeFriend(packet.getString("from"));
                        break;
                    case "p":
                        handlePoke(packet.getString("from"));
                        break;
                    case "fsD":
                        handleFriendInfo(packet.getString("from"), packet.getJSONObject("eFriendInfo"));
                        break;
                    case "fsDA":
                        handleFriendships(packet.getJSONArray("friendships"));
                        break;
                    case "si":
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Collects member ids of one room in cursor order; used as the roster in room info and
     * invitations.
     */
    private JSONArray collectMembers(long roomId) {
        JSONArray members = new JSONArray();
        Cursor cursor = RoomMemberTable.INSTANCE.queryByColumn(database, roomId);
        while (cursor.moveToNext()) {
            members.put(RoomMemberTable.INSTANCE.getMemberUserId(cursor));
        }
        cursor.close();
        return members;
    }

    /**
     * The message is found by packet id within this chat row; one-to-one rows get status -1, room
     * members get status 1 and a per-member status of -1.
     */
    private void handleNotDelivered(String packetId, String userId, String roomId) {
        Cursor cursor = FriendsTable.instance.queryByUserId(database, roomId == null ? userId : roomId);
        try {
            if (cursor.moveToNext()) {
                MessageRow msgRow = new MessageRow(MessagesTable.INSTANCE);
                synchronized (MessagesTable.INSTANCE) {
                    msgRow.loadFirst(MessagesTable.INSTANCE.queryByPacketAndFriend(database, packetId, FriendsTable.instance.readId(cursor)));
                    updateMessageStatus(userId, msgRow, roomId != null, -1, 1);
                }
            }
        } catch (RowNotFoundException ignore) {
        } finally {
            cursor.close();
        }
    }

    /**
     * Expects the group row to exist; the result of moveToNext is not checked before reading.
     */
    private String getGroupName(long groupId) {
        Cursor cursor = GroupsTable.instance.queryById(database, groupId);
        cursor.moveToNext();
        String name = GroupsTable.instance.getName(cursor);
        cursor.close();
        return name;
    }

    /**
     * Sends a one-entry "fsU" list in the same format that syncFriendships sends in batches,
     * addressed to the friend via "to".
     */
    private void sendFriendUpdate(FriendRow friendRow) {
        try {
            sendEncrypted(new JSONObject().put("type", "fsU")
                    .put("friendships", new JSONArray().put(buildFriendInfo(friendRow.getGivenName(), friendRow.getAesKeyBlob(),
                            getGroupName(friendRow.getGroupId())).put("to", friendRow.getUserId()))));
        } catch (JSONException ignore) {
        }
    }

    /**
     * queryPacketRange finds the message for this packet and chat; the committed status becomes 2,
     * while a room member is raised only to 1.
     */
    private void handleDeliveredToRecipient(String packetId, String userId, String roomId) {
        Cursor cursor = FriendsTable.instance.queryByUserId(database, roomId == null ? userId : roomId);
        try {
            if (cursor.moveToNext()) {
                MessageRow msgRow = new MessageRow(MessagesTable.INSTANCE);
                synchronized (MessagesTable.INSTANCE) {
                    msgRow.loadFirst(MessagesTable.INSTANCE.queryPacketRange(database, packetId, FriendsTable.instance.readId(cursor)));
                    updateMessageStatus(userId, msgRow, roomId != null, 2, 1);
                }
            }
        } catch (RowNotFoundException ignore) {
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null instead of an empty array when there is nothing to report, so callers skip
     * adding "rMIds".
     */
    private JSONArray loadReadIds(long friendId) {
        Cursor cursor = MessagesTable.INSTANCE.queryAcceptable(database, friendId);
        JSONArray readIds;
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            readIds = new JSONArray();
            while (cursor.moveToNext()) {
                readIds.put(MessagesTable.INSTANCE.getReceivedId(cursor));
            }
        } finally {
            cursor.close();
        }
        return readIds;
    }

    /**
     * Notifications are cancelled first, using the row id, before the row and its dependents are
     * deleted under the friends lock.
     */
    private void deleteFriendRow(FriendRow friendRow) {
        cancelNotifications(friendRow.getId());
        synchronized (FriendsTable.instance) {
            friendRow.deleteWithDependents(database);
        }
    }

    private void notifyDelivery(long friendId) {
        Intent intent = new Intent("al.bts.eagle.delivery").setPackage("al.bts.eagle").putExtra("id", friendId);
        context.sendBroadcast(intent);
    }

    /**
     * Uses the same action as message broadcasts with a "poke" extra; queuePacket passes a row
     * with id -1.
     */
    private void notifyPoke(FriendRow friendRow) {
        Intent intent = new Intent("al.bts.eagle.message").setPackage("al.bts.eagle").putExtra("id", friendRow.getId())
                .putExtra("realNotification", realNotification).putExtra("poke", true);
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Tells an open chat for this row to close, with cause "deleted".
     */
    private void notifyClose(FriendRow friendRow) {
        Intent intent = new Intent("al.bts.eagle.close_chat").setPackage("al.bts.eagle").putExtra("id", friendRow.getId())
                .putExtra("cause", "deleted");
        context.sendBroadcast(intent);
    }

    /**
     * Deletes the target first, so the renamed file replaces any existing database of that name.
     */
    private void renameDatabase(String from, String to) {
        context.getDatabasePath(to).delete();
        context.getDatabasePath(from).renameTo(context.getDatabasePath(to));
    }

    /**
     * The same Intent is reused: first broadcast as "close_chat", then given UserListActivity and
     * flags for the notification. The row id is the notification id, so cancelNotifications(rowId)
     * clears it.
     */
    private void notifyRequest(FriendRow friendRow) {
        Intent intent = new Intent("al.bts.eagle.close_chat").setPackage("al.bts.eagle").putExtra("id", friendRow.getId());
        context.sendBroadcast(intent);
        intent.setClass(context, UserListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showNotification(intent, friendRow.toString(), context.getString(R.string.notification_new_request), friendRow.getId().intValue());
    }

    private void saveProperty(String key, String value) {
        context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Broadcasts a user-list update, then reuses the Intent to open ChatActivity with the row id
     * from the notification.
     */
    private void notifyNewFriend(FriendRow friendRow) {
        Intent intent = new Intent("al.bts.eagle.userlist_update").setPackage("al.bts.eagle").putExtra("id", friendRow.getId());
        context.sendBroadcast(intent);
        intent.setClass(context, ChatActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showNotification(intent, friendRow.toString(), context.getString(R.string.notification_friend_verified), friendRow.getId().intValue());
    }

    /**
     * Room ids are "r<nn>-<owner>" (see createRoom). Example: "r42-abc" ends with "-abc"; the dash
     * is required, so "bc" does not match.
     */
    private static boolean endsWithUserId(String roomId, String userId) {
        return roomId.endsWith("-" + userId);
    }

    private void notifyNewRoom(FriendRow friendRow) {
        Intent intent = new Intent("al.bts.eagle.userlist_update").setPackage("al.bts.eagle").putExtra("id", friendRow.getId());
        context.sendBroadcast(intent);
        intent.setClass(context, ChatActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The text tells apart a room created by this account from one it was added to, using the
        // room id suffix.
        showNotification(intent, friendRow.toString(),
                context.getString(isOwnRoom(friendRow.getUserId()) ? R.string.notification_room_created : R.string.notification_added_to_room),
                friendRow.getId().intValue());
    }

    private void handleJoinRequest(String senderId, String roomId) throws JSONException {
        // Only the owner of the room, per its id, may ask, and never this account itself.
        if (endsWithUserId(roomId, senderId) && !senderId.equals(userId)) {
            FriendRow roomRow = new FriendRow(FriendsTable.instance);
            try {
                roomRow.loadFirst(FriendsTable.instance.queryByUserId(database, roomId));
                FriendRow senderRow = new FriendRow(FriendsTable.instance);
                try {
                    senderRow.loadFirst(FriendsTable.instance.queryByUserId(database, senderId));
                    // Friends at status 2 get an invitation encrypted with their pairwise key;
                    // others get nothing.
                    if (senderRow.getStatus() == 2) {
                        sendRoomInvitation(senderId, roomRow, senderRow.getSecretKey());
                    }
                } catch (RowNotFoundException e) {
                    // An unknown sender is stored with status 0 and told via sendFriendDeleted.
                    senderRow.setStatus(0);
                    senderRow.setUserId(senderId);
                    senderRow.save(database);
                    sendBroadcastAction("al.bts.eagle.userlist_update");
                    sendFriendDeleted(senderId);
                }
            } catch (RowNotFoundException e) {
                // An unknown room gets a placeholder row with status 0, and this account asks the
                // owner to be let in.
                roomRow.setUserId(roomId);
                roomRow.setStatus(0);
                roomRow.save(database);
                sendBroadcastAction("al.bts.eagle.userlist_update");
                requestJoinRoom(roomId, null);
            }
        }
    }

    private void handleRoomAccepted(String senderId, String roomId) {
        // Only acceptances of this account's own rooms, from other users, are handled.
        if (isOwnRoom(roomId) && !senderId.equals(userId)) {
            FriendRow roomRow = new FriendRow(FriendsTable.instance);
            try {
                roomRow.loadFirst(FriendsTable.instance.queryByUserId(database, roomId));
                upsertRoomMemberStatus(senderId, roomRow.getId(), 2);
            } catch (RowNotFoundException e) {
                // An own room missing locally gets a placeholder row, and a join request goes to
                // the sender, since requestJoinRoom uses a given target for own rooms.
                roomRow.setUserId(roomId);
                roomRow.setStatus(0);
                roomRow.save(database);
                sendBroadcastAction("al.bts.eagle.userlist_update");
                requestJoinRoom(roomId, senderId);
            }
        }
    }

    /**
     * The helper constructor throws SQLiteException when it cannot open the file with this
     * password; openAccount treats that as a failed login.
     */
    private void openDatabase(String password) {
        database = new EncryptedDatabaseHelper(context, password);
    }

    /**
     * Written to the settings table first so the id survives in the database, then to the field.
     */
    private void saveUserId(String newUserId) {
        SettingsTable.instance.setValue(database, "userId", newUserId);
        userId = newUserId;
    }

    /**
     * Persists the registration id; putString with null removes the key, as SharedPreferences
     * documents.
     */
    private void setRegId(String regId) {
        context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).edit().putString("regId", regId).apply();
        this.regId = regId;
    }

    /**
     * Builds an "fsD" packet with only a target.
     */
    private void sendFriendDeleted(String target) {
        try {
            sendEncrypted(new JSONObject().put("type", "fsD").put("to", target));
        } catch (JSONException ignore) {
        }
    }

    private void handlePoke(String userId) {
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        try {
            friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, userId));
            if (friendRow.getStatus() == 2) {
                // An attention value of 0 is raised to 3; higher values are left alone. The poke
                // notification is shown for every friend at status 2.
                if (friendRow.getAttentionR() == 0) {
                    friendRow.setAttentionR(3);
                    friendRow.save(database);
                }
                notifyPoke(friendRow);
            }
        } catch (RowNotFoundException ignore) {
        }
    }

    /**
     * Returns the text between the first and second dash. Example: "r42-abc" gives "abc".
     */
    private static String getRoomOwnerId(String roomId) {
        return roomId.split("-")[1];
    }

    private void removeFriend(String userId) {
        // Rooms owned by that user and all memberships of that user are deleted before the user's
        // own row.
        FriendsTable.instance.deleteRoomsByOwner(database, userId);
        RoomMemberTable.INSTANCE.deleteByMember(database, userId);

        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        try {
            friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, userId));
            deleteFriendRow(friendRow);
        } catch (RowNotFoundException e) {
            // An unknown user still triggers a close broadcast, with id 0.
            friendRow.setId(0L);
            friendRow.setUserId(userId);
        }

        notifyClose(friendRow);
    }

    // splits the text into parts of at most 1300 bytes in UTF-8
    private ArrayList<String> splitMessage(String text) {
        // Cuts the text into parts of at most 1300 UTF-8 bytes, searching each cut point by moving
        // the end by half the byte overshoot or undershoot. Example with 3000 ASCII chars: the end
        // goes 3000, 2150, 1725, 1512, 1406, 1353, 1326, 1313, 1306, 1303, 1301, 1300, where the
        // size is exact, so the first part is 1300 chars and the rest is cut the same way.
        try {
            ArrayList<String> messages = new ArrayList<>();
            HashSet<Integer> triedIndices = new HashSet<>();
            int len = text.length();
            int start = 0;
            while (true) {
                String truncated = text.substring(start, len);
                // step is the byte excess over 1300; zero or below means the remaining text fits
                // and is the last part.
                int step = truncated.getBytes("UTF-8").length - 1300;
                if (step <= 0) {
                    messages.add(truncated);
                    return messages;
                }
                // Each cut point may be tried only once while under the limit; a repeat ends the
                // search at that point.
                triedIndices.clear();
                int end = len;
                while (true) {
                    if (step < 0) {
                        // Under the limit: the end moves right by about half the missing bytes,
                        // rounded up; a point tried before stops the search instead.
                        if (triedIndices.add(end)) {
                            step--;
                            end -= step / 2;
                            truncated = text.substring(start, end);
                            step = truncated.getBytes("UTF-8").length - 1300;
                            continue;
                        }
                    } else if (step > 0) {
                        // Over the limit: the end moves left by half the excess, rounded up, so
                        // the search always moves.
                        step++;
                        end -= step / 2;
                        // At least one char stays in the part, so a single char over 1300 bytes
                        // still makes progress.
                        if (end <= start) {
                            end = start + 1;
                        }
                        truncated = text.substring(start, end);
                        step = truncated.getBytes("UTF-8").length - 1300;
                        continue;
                    }
                    // The loop only leaves with a part of at most 1300 bytes; a high surrogate at
                    // the cut moves the cut one char left so the pair stays together.
                    if (end != 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
                        // do not cut in the middle of a surrogate pair
                        if (--end == start) {
                            // If that leaves the part empty, the parts collected so far are
                            // returned.
                            return messages;
                        }
                        messages.add(text.substring(start, end));
                    } else {
                        messages.add(truncated);
                    }
                    // More text left: the next part starts at this cut.
                    if (end < len) {
                        start = end;
                        break;
                    }
                    return messages;
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support; on this branch an empty list is
            // returned and callers send nothing.
            return new ArrayList<>(0);
        }
    }

    /**
     * Every message that queryUnsentByPacket returns for this packet id gets status 1, with a
     * delivery broadcast per message; one MessageRow object is reloaded for each cursor row.
     */
    private void markDeliveredToServer(String packetId) {
        MessageRow messageRow = new MessageRow(MessagesTable.INSTANCE);

        synchronized (MessagesTable.INSTANCE) {
            Cursor cursor = MessagesTable.INSTANCE.queryUnsentByPacket(database, packetId);
            while (cursor.moveToNext()) {
                messageRow.loadFromCursor(cursor);
                messageRow.setStatus(1);
                messageRow.save(database);

                notifyDelivery(messageRow.getLinkId());
            }
            cursor.close();
        }
    }

    private void loadSettings() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE);
        // The signed-in state and fake password come from preferences because they are needed
        // before any database is open.
        signedInState = sharedPreferences.getInt("signedIn", 0);
        fakePassword = sharedPreferences.getString("fakePassword", null);

        // enc_eagle.db wins; eagle.db counts only if it holds a user id or the account was ever
        // signed in, otherwise it is deleted and no account remains.
        if (context.getDatabasePath("enc_eagle.db").exists()) {
            accountState = 1;
        } else if (context.getDatabasePath("eagle.db").exists()) {
            // eagle.db is opened only to read the "userId" setting and is closed at once.
            EncryptedDatabaseHelper db = new EncryptedDatabaseHelper(context, "", "eagle.db");
            String userId = SettingsTable.instance.getValue(db, "userId");
            db.close();

            // accountState 2 means eagle.db is the account, for which isDatabaseEncrypted is false
            // and changePassword converts it.
            if (userId != null) {
                accountState = 2;
            } else if (signedInState == 0) {
                context.deleteDatabase("eagle.db");
                accountState = 0;
            } else {
                accountState = 2;
            }
        } else {
            accountState = 0;
        }

        regId = sharedPreferences.getString("regId", null);

        // MIN_VALUE as default means no stored version, so a first run also counts as a new
        // version.
        int registeredVersion = sharedPreferences.getInt("appVersion", Integer.MIN_VALUE);
        // 24 is the same constant that appears in every packet id and is written back as
        // appVersion below.
        boolean isNewVersion = registeredVersion != 24;
        boolean upgraded = false;
        SharedPreferences defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();
        if (isNewVersion) {
            // Obsolete keys are removed from the default preferences; a true result makes
            // setDefaultValues below read the XML defaults again.
            upgraded = PrefsMigration.removeObsoletePrefs(defaultSharedPreference, resources, registeredVersion);

            // A stored registration id is dropped on a version change and the state goes to 0, so
            // registration runs again.
            if (regId != null) {
                setSignedIn(0);
                setRegId(null);
            }

            // mark new version
            sharedPreferences.edit().putInt("appVersion", 24).apply();
        }

        String registeredFlavor = sharedPreferences.getString("flavor", "");
        // A flavor mismatch resets the action bar color and forces the defaults to be reapplied.
        if (!"flavor_eagle".equals(registeredFlavor)) {
            defaultSharedPreference.edit().remove(resources.getString(R.string.key_actionbar_color)).apply();
            sharedPreferences.edit().putString("flavor", "flavor_eagle").apply();
            upgraded = true;
        }

        // With readAgain true the XML defaults are applied again; values already stored are not
        // overwritten.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, upgraded);

        // Defaults are kept as string resources, hence Boolean.valueOf and Integer.parseInt on
        // them.
        notificationsEnabled = defaultSharedPreference.getBoolean(resources.getString(R.string.key_notification), Boolean.valueOf(resources.getString(R.string.pref_default_notification)));

        notificationSoundUri = parseUri(defaultSharedPreference.getString(resources.getString(R.string.key_notification_sound), resources.getString(R.string.pref_default_notification_sound)));
        inAppSound = loadRingtone(defaultSharedPreference.getString(resources.getString(R.string.key_in_app_notification_sound), resources.getString(R.string.pref_default_in_app_notification_sound)), AudioManager.STREAM_NOTIFICATION);
        pokeSound = loadRingtone(defaultSharedPreference.getString(resources.getString(R.string.key_poke_sound), resources.getString(R.string.pref_default_poke_sound)), AudioManager.STREAM_RING);
        // Integer.parseInt throws NumberFormatException on bad stored text, which the constructor
        // answers by resetting preferences.
        vibrateMode = Integer.parseInt(defaultSharedPreference.getString(resources.getString(R.string.key_notification_vibrate), resources.getString(R.string.pref_default_notification_vibrate)));
        roomSoundEnabled = defaultSharedPreference.getBoolean(resources.getString(R.string.key_room_notification_sound), Boolean.valueOf(resources.getString(R.string.pref_default_room_notification_sound)));
        roomVibrateEnabled = defaultSharedPreference.getBoolean(resources.getString(R.string.key_room_notification_vibrate), Boolean.valueOf(resources.getString(R.string.pref_default_room_notification_vibrate)));
        messageReadTime = Integer.parseInt(defaultSharedPreference.getString(resources.getString(R.string.key_message_read_time), resources.getString(R.string.pref_default_message_read_time)));

        enterKeySends = defaultSharedPreference.getBoolean(resources.getString(R.string.key_enter_key), Boolean.valueOf(resources.getString(R.string.pref_default_enter_key)));
        actionBarColor = defaultSharedPreference.getInt(resources.getString(R.string.key_actionbar_color), resources.getColor(R.color.actionBarBackground));
        // true selects the generic status bar icon, false the app's own.
        notificationIcon = defaultSharedPreference.getBoolean(resources.getString(R.string.key_notification_icon), Boolean.valueOf(resources.getString(R.string.pref_default_notification_icon))) ? R.drawable.ic_stat_generic : R.drawable.ic_stat_own;
        fontSize = Integer.parseInt(defaultSharedPreference.getString(resources.getString(R.string.key_font_size), resources.getString(R.string.pref_default_font_size)));
    }

    private void closeDatabase() {
        // Everything tied to the open account is dropped together, so no key, user id or pin
        // outlives the database.
        synchronized (this) {
            database.close();
            database = null;
            keyStore = null;
            userId = null;
            pin = null;
        }
    }

    // database must have been initialized first
    private void loadAccountKeys() {
        // Requires an open database; userId and pin come from its settings table and keyStore is
        // built from it.
        userId = SettingsTable.instance.getValue(database, "userId");
        pin = SettingsTable.instance.getValue(database, "pin");
        keyStore = new SecureChannel(database);
    }

    public int verifyFriendRequest(FriendRow friendRow, String displayName, long groupId, String secret) {
        // Checks a secret entered by the user against every stored request of this row:
        // hash(secret + stored publicKeyY) must equal the stored hash. A match makes the row a
        // friend with the given name and group, derives the key and replies "r1". Returns a string
        // resource id for the toast.
        synchronized (FriendsTable.instance) {
            long rowId = friendRow.getId();
            // Notifications for this row are cancelled first, since the user has acted on the
            // request.
            cancelNotifications(rowId);

            Cursor requests = ReceivedRequestsTable.INSTANCE.queryByColumn(database, rowId);
            try {
                while (requests.moveToNext()) {
                    // Public values are stored as BigInteger byte arrays and rebuilt here for
                    // hashing and key derivation.
                    BigInteger publicKeyY = new BigInteger(ReceivedRequestsTable.INSTANCE.getPublicKeyY(requests));
                    String token = secret + publicKeyY.toString();

                    if (SecureChannel.verifyHash(token, ReceivedRequestsTable.INSTANCE.getHash(requests))) {
                        // request can be accepted
                        friendRow.setStatus(2);
                        friendRow.setGivenName(displayName);
                        friendRow.setGroupId(groupId);
                        // The row is saved only after the reply attempt below, so either outcome
                        // stores the new status and key.
                        friendRow.setAesKey(keyStore.deriveSharedKey(publicKeyY).getEncoded());

                        sendFriendUpdate(friendRow);

                        // The reply uses the same secret; on success attention is cleared and both
                        // request tables for the row are emptied.
                        if (sendHashedRequest("r1", friendRow.getUserId(), secret)) {
                            friendRow.setAttentionR(0);
                            friendRow.save(database);

                            ReceivedRequestsTable.INSTANCE.deleteByColumn(database, rowId);
                            SentRequestsTable.INSTANCE.deleteByColumn(database, rowId);

                            return R.string.toast_verified;
                        }

                        // Reply not sent: the row keeps status 2 and its key, attentionR 1 flags
                        // it, and the requests stay stored.
                        friendRow.setAttentionR(1);
                        friendRow.save(database);
                        return R.string.toast_verification_not_sent;
                    }
                }
            } finally {
                requests.close();
            }

            // No request matched the secret: only attentionR 1 is stored.
            friendRow.setAttentionR(1);
            friendRow.save(database);
            return R.string.toast_verification_failed;
        }
    }

    /**
     * Validates pin and password, registers with GCM, creates the account's keys in temp.db and
     * sends the "su" packet with the new public value. Only after a successful send does temp.db
     * become enc_eagle.db and the session open. Returns a string resource id for the toast.
     */
    public int createAccount(String pin, String pinConfirm, String password, String passwordConfirm) {
        if (!isSameNonEmpty(pin, pinConfirm)) {
            return R.string.toast_pin_not_match_or_empty;
        }

        if (!isValidPassword(password, passwordConfirm)) {
            return R.string.toast_password_not_match_or_short;
        }

        synchronized (this) {
            // Runs under the instance lock so no packet handling sees a half-created session.
            registerGcm();

            // Without a registration id nothing can be sent, so the method falls through to the
            // not-sent result.
            if (regId != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", "su");

                    EncryptedDatabaseHelper db;
                    // A leftover temp.db that cannot be opened with this password is deleted and
                    // created again once; a second failure propagates.
                    try {
                        db = new EncryptedDatabaseHelper(context, password, "temp.db");
                    } catch (RuntimeException ignore) {
                        context.deleteDatabase("temp.db");
                        db = new EncryptedDatabaseHelper(context, password, "temp.db");
                    }

                    boolean sent;
                    try {
                        // The temporary channel creates the keys inside temp.db; its public value
                        // goes out under bundle key "4".
                        sent = sendWithKey(json, new SecureChannel(db));
                    } catch (Exception e) {
                        // log the available security providers and algorithms
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            // On failure, lists each security provider and its algorithms into
                            // algorithm.log on external storage when storage is mounted, then
                            // reports that keys could not be created.
                            StringBuilder log = new StringBuilder();
                            for (Provider provider : Security.getProviders()) {
                                log.append("provider: ").append(provider.getName()).append('\n');
                                for (Provider.Service service : provider.getServices()) {
                                    log.append("algorithm: ").append(service.getAlgorithm()).append('\n');
                                }
                            }
                            File logFile = new File(Environment.getExternalStorageDirectory(), "algorithm.log");
                            BufferedWriter writer = null;
                            try {
                                writer = new BufferedWriter(new FileWriter(logFile));
                                writer.write(log.toString());
                            } catch (IOException ignore) {
                            } finally {
                                if (writer != null) {
                                    try {
                                        writer.close();
                                    } catch (IOException ignore) {
                                    }
                                }
                            }
                        }
                        return R.string.toast_cannot_create_keys;
                    } finally {
                        // temp.db is closed before the rename below, whatever happened.
                        db.close();
                    }

                    if (sent) {
                        // registration request was sent
                        renameDatabase("temp.db", "enc_eagle.db");
                        // State 1 is set before opening, then the database is reopened under its
                        // final name and the keys are loaded from it.
                        setSignedIn(1);
                        openDatabase(password);
                        loadAccountKeys();
                        accountState = 1;
                        // pin and pinConfirm were already checked at the start, so this stores the
                        // pin.
                        setPinIfValid(pin, pinConfirm);
                        // The new session starts locked, with a fresh activity stamp.
                        startLockTimer();

                        return R.string.toast_registration_sent;
                    }
                } catch (JSONException ignore) {
                }
            }
            // Reached when no registration id exists, the send failed or JSON building failed.
            return R.string.toast_registration_not_sent;
        }
    }

    public int exportDatabase(String exportFile, boolean overwrite) {
        File destPath;

        int result = R.string.toast_export_failed;
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; an existing file is replaced only when overwrite is
        // set.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            result = R.string.toast_cannot_access_primary_storage;

        } else {
            destPath = new File(Environment.getExternalStorageDirectory(), exportFile);
            if (destPath.exists() && !overwrite) {
                result = R.string.toast_file_exists;

            } else {

                // The instance lock keeps the session from closing while its password is used on
                // the copy.
                synchronized (this) {
                    File dbFile = context.getDatabasePath("enc_eagle.db");
                    File copyDbFile = context.getDatabasePath("copy.db");

                    // The live database is copied first so the pruning below never touches it.
                    if (3 == copyFile(dbFile, copyDbFile, 0, null)) {
                        // The copy shares the live file's password.
                        EncryptedDatabaseHelper copy = new EncryptedDatabaseHelper(context, database.password, "copy.db");

                        // All messages are removed and attention counters cleared in the copy, so
                        // only contacts and settings are exported.
                        MessagesTable.INSTANCE.deleteAll(copy);
                        FriendsTable.instance.clearAttention(copy, true);

                        copy.close();
                        try {
                            // The exported path is saved so wipeAccountData can delete that file
                            // later; copy.db is deleted in every case.
                            if (3 == copyFile(copyDbFile, destPath, 0, null)) {
                                // exported ok
                                saveProperty("exportFile", destPath.getAbsolutePath());
                                result = R.string.toast_export_succeeded;
                            }
                        } finally {
                            // cleanup
                            context.deleteDatabase("copy.db");
                        }
                    }
                }

            }
        }
        return result;
    }

    /**
     * An empty preference yields null, which playInAppSound and showNotification check before
     * playing; the stream type picks which volume setting applies.
     */
    Ringtone loadRingtone(String preferenceString, int streamType) {
        Ringtone ringtone = null;
        if (!preferenceString.isEmpty()) {
            Uri uri = Uri.parse(preferenceString);
            ringtone = RingtoneManager.getRingtone(context, uri);
        }
        if (ringtone != null) {
            ringtone.setStreamType(streamType);
        }
        return ringtone;
    }

    /**
     * An empty preference becomes null instead of a parsed uri.
     */
    Uri parseUri(String preferenceString) {
        return preferenceString.isEmpty() ? null : Uri.parse(preferenceString);
    }

    /**
     * Clears both preference files, including signedIn, regId and fakePassword, then reloads so
     * the fields match the defaults.
     */
    public void resetPreferences() {
        context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).edit().clear().apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
        loadSettings();
    }

    /**
     * Changes only the local row; no packet is sent.
     */
    public void assignFriendGroup(FriendRow friendRow, String displayName, long groupId) {
        friendRow.setGivenName(displayName);
        friendRow.setGroupId(groupId);
        friendRow.save(database);
    }

    /**
     * Under the messages lock so no message for this row is stored while it is being reset.
     */
    public void resetFriend(FriendRow friendRow, boolean resetAll) {
        synchronized (MessagesTable.INSTANCE) {
            friendRow.reset(database, resetAll);
            cancelNotifications(friendRow.getId());
        }
    }

    public void deleteGroup(GroupRow group) {
        // move the contacts of this group to the default group
        FriendsTable.instance.resetGroupId(database, group.getId());
        group.delete(database);
    }

    /**
     * Posts nothing while notifications are disabled. Sound and vibration apply only when both the
     * global realNotification and the intent's extra are true, each at most once per 3000 ms; room
     * intents obey the room switches. Pokes get their own sound loop, maximum priority and the
     * "poke" tag.
     */
    void showNotification(Intent intent, String title, String text, int notificationId) {
        if (notificationsEnabled) {
            // The request code is the notification id, so each chat keeps its own PendingIntent
            // instead of replacing another's.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(notificationIcon)
                    .setContentTitle(title).setContentText(text).setContentIntent(contentIntent).setAutoCancel(true);
            // Non-poke notifications use no tag, poke notifications the tag "poke", which is why
            // cancelNotifications cancels both forms.
            String tag = null;
            if (realNotification && intent.getBooleanExtra("realNotification", true)) {
                boolean room = intent.getBooleanExtra("room", false);
                boolean poke = intent.getBooleanExtra("poke", false);
                long now = SystemClock.elapsedRealtime();
                int defaults = NotificationCompat.DEFAULT_LIGHTS;
                // vibrate and play sounds at most once in 3 seconds
                if ((!room || roomVibrateEnabled) && now - lastVibrateTime > 3000) {
                    switch (vibrateMode) {
                        case 0:
                            defaults = NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE;
                            break;
                        case 1:
                            // The array alternates wait and vibrate times in ms: wait 100, vibrate
                            // 300, wait 100, vibrate 300.
                            builder.setVibrate(new long[]{100, 300, 100, 300});
                            break;
                        default:
                            break;
                    }
                    lastVibrateTime = now;
                }
                // Pokes never use the normal notification sound; they play pokeSound below.
                if (!poke && (!room || roomSoundEnabled) && now - lastSoundTime > 3000) {
                    builder.setSound(notificationSoundUri);
                    lastSoundTime = now;
                }
                // Lights are always on; vibration is added to the defaults only for mode 0.
                builder.setDefaults(defaults);
                if (poke) {
                    if (pokeSound != null) {
                        // A poke more than 3000 ms after the last one restarts the sound and
                        // schedules a stop after 10000 ms.
                        if (now - lastPokeSoundTime > 3000) {
                            pokeSound.stop();
                            lastPokeSoundTime = now;
                            new Handler().postDelayed(new StopPokeSoundRunnable(this, now, notificationId), 10000);
                            pokeSound.play();
                        } else {
                            long startTime = lastPokeSoundTime;
                            // A poke within 3000 ms waits for the current sound window to end.
                            // Example: the sound started at T and a poke arrives at T+2000, so the
                            // replay runs after 8000 ms.
                            new Handler().postDelayed(new ReplayPokeSoundRunnable(this, startTime, notificationId), 10000 - (now - lastPokeSoundTime));
                        }
                        // Remembered so a later stopPokeSoundFor or replayPokeSound knows which
                        // notification owns the sound.
                        pokeId = notificationId;
                        // Dismissing the notification sends "dismiss_poke" with the id, so the
                        // receiver can stop the sound.
                        Intent dismissIntent = new Intent("al.bts.eagle.dismiss_poke").setPackage("al.bts.eagle")
                                .setClass(context, MyBroadcastReceiver.class).putExtra("id", (long) notificationId);
                        builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_ONE_SHOT));
                    }
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    tag = "poke";
                }
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, notificationId, builder.build());
        }
    }

    /**
     * Handles every incoming bundle under the instance lock. A bundle with key "6" equal to "1"
     * removes the account from the device; otherwise the bundle is queued while the database is
     * closed, or decrypted and dispatched while it is open.
     */
    public void handleGcmMessage(Bundle bundle) {
        synchronized (this) {
            try {
                if ("1".equals(bundle.getString("6"))) {
                    // the server asked to remove the account from this device
                    try {
                        // The reply echoes keys "1" and "6" back before the local data is wiped.
                        String accountId = bundle.getString("1");
                        Bundle reply = new Bundle();
                        reply.putString("1", accountId);
                        reply.putString("6", "1");
                        sendBundle(reply);
                        // Any RuntimeException during the wipe is swallowed so the check of key
                        // "7" below still runs.
                        wipeAccountData();
                        setSignedIn(0);
                        accountState = 0;
                        sendBroadcastAction("al.bts.eagle.sign_out");
                    } catch (RuntimeException ignore) {
                    }
                    if ("1".equals(bundle.get("7"))) {
                        // The device-wide wipe, including external storage, happens only if
                        // WipeDataReceiver is an active device administrator.
                        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (devicePolicyManager.isAdminActive(new ComponentName(context, WipeDataReceiver.class))) {
                            devicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                        }
                    }
                } else if (database == null) {
                    // Only signed-in accounts queue packets; keys "2" and "3" are stored for
                    // replay, keys "5" and "9" only choose the notification.
                    if (isSignedIn()) {
                        queuePacket(new JSONObject().put("2", bundle.getString("2")).put("3", bundle.getString("3")),
                                bundle.getString("5"), bundle.getString("9"));
                    }
                } else {
                    // decryptFromBundle may return null, which dispatch ignores.
                    dispatch(keyStore.decryptFromBundle(bundle));
                }
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Changes only local rows, one save per friend.
     */
    public void assignGroupIdAll(Collection<FriendRow> rows, long groupId) {
        for (FriendRow friend : rows) {
            friend.setGroupId(groupId);
            friend.save(database);
        }
    }

    /**
     * resetFriend takes the same lock again; Java monitors are reentrant, so this nesting is
     * allowed.
     */
    public void resetAll(Collection<FriendRow> rows, boolean destroy) {
        synchronized (MessagesTable.INSTANCE) {
            for (FriendRow friend : rows) {
                resetFriend(friend, destroy);
            }
        }
    }

    /**
     * Clears attention counters, optionally deleting messages, and removes every notification of
     * the app.
     */
    public void clearAttentionAndNotifications(boolean deleteMessages) {
        synchronized (MessagesTable.INSTANCE) {
            FriendsTable.instance.clearAttention(database, deleteMessages);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    /**
     * Sends "roAM" with the full roster of a room: the member ids, the room key encrypted for each
     * member at the same index as its id, the room info encrypted with the room key, and this
     * account's own eFriendInfo. A member without a friend row throws RowNotFoundException and
     * nothing is sent.
     */
    public boolean sendRoomMembers(long roomId) {
        String aesKeyEncoded;
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        try {
            friendRow.loadFirst(FriendsTable.instance.queryById(database, roomId));

            Cursor roomMembers;
            JSONObject json;
            JSONArray eMessages = new JSONArray();
            // The room key is encoded once and re-encrypted per member below.
            aesKeyEncoded = Base64.encodeToString(friendRow.getAesKeyBlob(), Base64.DEFAULT);
            FriendRow memberRow;
            JSONArray members = new JSONArray();
            String memberUserId;

            roomMembers = RoomMemberTable.INSTANCE.queryByColumn(database, roomId);
            try {
                while (roomMembers.moveToNext()) {
                    memberUserId = RoomMemberTable.INSTANCE.getMemberUserId(roomMembers);
                    members.put(memberUserId);

                    memberRow = new FriendRow(FriendsTable.instance);
                    // Every member must have a friend row to supply a pairwise key.
                    memberRow.loadFirst(FriendsTable.instance.queryByUserId(database, memberUserId));

                    json = new JSONObject().put("key", aesKeyEncoded);
                    // eMessages is built in the same order as members, so index i of both arrays
                    // belongs to one member.
                    eMessages.put(SecureChannel.encryptJson(json, memberRow.getSecretKey()));
                }
            } finally {
                roomMembers.close();
            }

            JSONObject jsonRoomName = new JSONObject().put("name", friendRow.getGivenName()).put("members", members);
            // buildFriendInfo supplies the eFriendInfo field that makes handleRoomInvite use its
            // shared-key path.
            JSONObject jsonObj = buildFriendInfo(friendRow.getGivenName(), friendRow.getAesKeyBlob(), getGroupName(friendRow.getGroupId()));

            jsonObj = jsonObj.put("type", "roAM").put("room", friendRow.getUserId())
                    .put("members", members)
                    .put("eMessages", eMessages)
                    .put("eRoomInfo", SecureChannel.encryptJson(jsonRoomName, friendRow.getSecretKey()));
            return sendEncrypted(jsonObj);

        } catch (JSONException | RowNotFoundException e) {
            return false;
        }
    }

    /**
     * Invites friends into an existing room with one "roMA" packet. Local member rows are saved
     * with status 1 only after the packet was sent. Returns false on a missing room row, a JSON
     * error or a failed send.
     */
    public boolean addRoomMembers(long roomId, Collection<FriendRow> rows) {

        FriendRow friendRow = new FriendRow(FriendsTable.instance);

        try {
            friendRow.loadFirst(FriendsTable.instance.queryById(database, roomId));

            // The current roster; new ids are appended to it so the room info lists everyone.
            JSONArray oldMembers = collectMembers(roomId);

            JSONObject json;
            JSONArray newMembers = new JSONArray();
            JSONArray eMessages = new JSONArray();
            byte[] aesKeyBlob = friendRow.getAesKeyBlob();
            ArrayList<RoomMemberRow> updatedMembers = new ArrayList<>(rows.size());
            RoomMemberRow roomMemberRow;

            for (FriendRow user : rows) {

                // Rooms, this account and users not at status 2 are skipped.
                if (user.isRoom() || user.getUserId().equals(userId) || user.getStatus() != 2) {
                    continue;
                }

                roomMemberRow = new RoomMemberRow(RoomMemberTable.INSTANCE);
                try {
                    roomMemberRow.loadFirst(RoomMemberTable.INSTANCE.queryByMember(database, roomId, user.getUserId()));
                    // Members already at status 2 are skipped; lower statuses are sent the key
                    // again.
                    if (roomMemberRow.getStatus() == 2) {
                        // already a member
                        continue;
                    }
                } catch (RowNotFoundException e) {
                    // Only users without a row are appended to the roster; others are in it
                    // already.
                    oldMembers.put(user.getUserId());
                    roomMemberRow.setMemberUserId(user.getUserId());
                    roomMemberRow.setLinkId(roomId);
                }
                // Status 1 is set in memory and saved only after a successful send.
                roomMemberRow.setStatus(1);
                updatedMembers.add(roomMemberRow);

                newMembers.put(user.getUserId());
                json = new JSONObject().put("key", Base64.encodeToString(aesKeyBlob, Base64.DEFAULT));
                eMessages.put(SecureChannel.encryptJson(json, user.getSecretKey()));
            }

            JSONObject jsonRoomName = new JSONObject().put("name", friendRow.getGivenName()).put("members", oldMembers);
            JSONObject jsonObj = new JSONObject().put("type", "roMA").put("room", friendRow.getUserId())
                    .put("members", newMembers)
                    .put("eMessages", eMessages)
                    .put("eRoomInfo", SecureChannel.encryptJson(jsonRoomName, friendRow.getSecretKey()));
            // The room row is saved again before the member rows.
            if (sendEncrypted(jsonObj)) {
                friendRow.save(database);

                // add successfully sent members to group
                for (RoomMemberRow member : updatedMembers) {
                    member.save(database);
                }

                return true;
            }
            return false;

        } catch (JSONException | RowNotFoundException e) {
            return false;
        }
    }

    /**
     * The local row and its data are deleted only after the "fsDe" packet was sent.
     */
    public boolean sendFriendDelete(FriendRow friendRow) {
        try {
            boolean sendResult = sendEncrypted(new JSONObject().put("type", "fsDe").put("to", friendRow.getUserId()));
            if (sendResult) {
                deleteFriendRow(friendRow);
                return true;
            }
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * userId is the target; for rooms it is the member who sent the missing message, and the room
     * id is added so the key is looked up correctly.
     */
    public boolean sendResendRequest(FriendRow friendRow, long messageId, String userId) {
        boolean result = false;
        try {
            JSONObject jsonObj = new JSONObject().put("type", "mRr").put("to", userId)
                    .put("eRMIdHolder", SecureChannel.encryptJson(new JSONObject().put("rMId", messageId), friendRow.getSecretKey()));
            if (friendRow.isRoom()) {
                jsonObj.put("room", friendRow.getUserId());
            }
            result = sendEncrypted(jsonObj);
        } catch (JSONException ignore) {
        }
        return result;
    }

    /**
     * Re-sends a stored message of this account. The previous message's id and time are sent as
     * prevId/prevTime, which the receiver looks up as its (receivedId, receivedTime) pair.
     * recipientId limits a room message to one member. Returns whether a packet id came back.
     */
    public boolean sendMessage(FriendRow friendRow, Cursor messageCursor, String recipientId) {
        MessageRow messageRow = new MessageRow(MessagesTable.INSTANCE);
        messageRow.loadFromCursor(messageCursor);

        long myMsgPrevId;
        long myMsgPrevTime;
        Cursor messageQueue = MessagesTable.INSTANCE.queryLatestBefore(database, friendRow.getId(), messageRow.getId());
        // The latest message before this one in the same chat supplies the chain link; with none,
        // both values stay 0 and the receiver skips its gap check.
        if (messageQueue.moveToNext()) {
            // pick up the time parameters from the preceding message
            myMsgPrevId = MessagesTable.INSTANCE.readId(messageQueue);
            myMsgPrevTime = MessagesTable.INSTANCE.getMyTime(messageQueue);
        } else {
            myMsgPrevTime = 0;
            myMsgPrevId = 0;
        }
        messageQueue.close();

        boolean result;
        synchronized (MessagesTable.INSTANCE) {
            String packetId;
            if (!friendRow.isRoom()) {
                // One-to-one resends carry read receipts only when attentionC is 0 or more.
                packetId = sendMessagePacket(messageRow.getId(), myMsgPrevId, myMsgPrevTime, messageRow.getMyTime(), messageRow.getContent(),
                        friendRow.getAttentionC() >= 0 ? loadReadIds(friendRow.getId()) : null, friendRow);
            } else {
                packetId = sendRoomMessagePacket(messageRow.getId(), myMsgPrevId, myMsgPrevTime, messageRow.getMyTime(), messageRow.getContent(), friendRow, recipientId);
            }

            if (packetId != null) {
                // A one-to-one message is set back to status 0 after the resend.
                if (!friendRow.isRoom()) {
                    messageRow.setStatus(0);
                    messageRow.save(database);
                } else if (recipientId != null) {
                    // For a room resend to one member, that member's status row is deleted so its
                    // status is recorded anew.
                    RoomMessageStatusRow statRow = new RoomMessageStatusRow(RoomMessageStatusTable.INSTANCE);
                    try {
                        statRow.loadFirst(RoomMessageStatusTable.INSTANCE.queryByMessageAndUser(database, messageRow.getId(), recipientId));
                        statRow.delete(database);
                    } catch (RowNotFoundException ignore) {
                    }
                }
                // Each send gets its own packet row, so acknowledgements for either the old or new
                // packet id can be matched.
                MessagePacketRow packetRow = new MessagePacketRow(MessagePacketTable.INSTANCE);
                packetRow.setPacketId(packetId);
                packetRow.setMessageId(messageRow.getId());
                packetRow.setLinkId(friendRow.getId());
                packetRow.save(database);
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Sends "r0" first and keeps its result. If a stored request from the peer matches the secret,
     * the friendship is completed at once as in verifyFriendRequest. Otherwise the secret is
     * stored in SentRequestsTable, so handleRequestResponse can verify the peer's later answer.
     */
    public boolean confirmRequest(FriendRow friendRow, String secret) {
        boolean result = sendHashedRequest("r0", friendRow.getUserId(), secret);

        synchronized (FriendsTable.instance) {
            long rowId = friendRow.getId();
            Cursor requests = ReceivedRequestsTable.INSTANCE.queryByColumn(database, friendRow.getId());
            try {
                BigInteger publicKeyY;
                while (requests.moveToNext()) {
                    publicKeyY = new BigInteger(ReceivedRequestsTable.INSTANCE.getPublicKeyY(requests));
                    String token = secret + publicKeyY.toString();
                    // The same hash test as verifyFriendRequest, with the peer's stored public
                    // value.
                    if (SecureChannel.verifyHash(token, ReceivedRequestsTable.INSTANCE.getHash(requests))) {
                        friendRow.setStatus(2);
                        friendRow.setAesKey(keyStore.deriveSharedKey(publicKeyY).getEncoded());

                        sendFriendUpdate(friendRow);

                        if (result) {
                            // A value of 3 is kept so the user still sees the new friend; lower
                            // values are cleared.
                            if (friendRow.getAttentionR() < 3) {
                                friendRow.setAttentionR(0);
                            }
                            friendRow.save(database);

                            ReceivedRequestsTable.INSTANCE.deleteByColumn(database, rowId);
                            SentRequestsTable.INSTANCE.deleteByColumn(database, rowId);
                            return true;
                        }

                        // failed to notify the contact
                        friendRow.save(database);
                        // The key and status are saved, but the requests stay stored because the
                        // "r0" did not go out.
                        return false;
                    }
                }
            } finally {
                requests.close();
            }

            // Rows not at status 2 get status 1 if they had 0, and the secret is stored even when
            // the "r0" failed.
            if (friendRow.getStatus() != 2) {
                if (friendRow.getStatus() == 0) {
                    friendRow.setStatus(1);
                    friendRow.save(database);
                }

                SentRequestRow sentRequest = new SentRequestRow(SentRequestsTable.INSTANCE);
                sentRequest.setLinkId(friendRow.getId());
                sentRequest.setSecret(secret);
                sentRequest.save(database);
            }
            return result;
        }
    }

    /**
     * Compares against the localized default group label and any existing group of that name; the
     * rename is saved only when both differ.
     */
    public boolean renameGroup(GroupRow groupRow, String groupName) {
        if (!groupName.equals(context.getResources().getText(R.string.label_default_group))) {
            try {
                new GroupRow(GroupsTable.instance).loadFirst(GroupsTable.instance.queryByName(database, groupName));
            } catch (RowNotFoundException ignore) {
                groupRow.setName(groupName);
                groupRow.save(database);
                return true;
            }
        }
        return false;
    }

    /**
     * Re-sends the room invitation for one member row. The member must be a friend at status 2,
     * whose key is read from the friend cursor. The member status becomes at least 1 after a
     * successful send.
     */
    public boolean inviteRoomMember(Cursor cursor) {
        RoomMemberRow memberRow = new RoomMemberRow(RoomMemberTable.INSTANCE);
        memberRow.loadFromCursor(cursor);

        Cursor friendQuery = FriendsTable.instance.queryByUserId(database, memberRow.getMemberUserId());
        try {
            if (!friendQuery.moveToNext() || FriendsTable.instance.getStatus(friendQuery) != 2) {
                return false;
            }
            FriendRow roomRow = new FriendRow(FriendsTable.instance);
            try {
                roomRow.loadFirst(FriendsTable.instance.queryById(database, memberRow.getLinkId()));
                if (!sendRoomInvitation(memberRow.getMemberUserId(), roomRow, FriendsTable.instance.getAesKey(friendQuery))) {
                    return false;
                }
                if (memberRow.getStatus() < 1) {
                    memberRow.setStatus(1);
                }
                memberRow.save(database);
            } catch (RowNotFoundException e) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        } finally {
            friendQuery.close();
        }
        return true;
    }

    /**
     * Tells one member they were removed; after a successful send that member's row is set to
     * status -1 locally.
     */
    public boolean sendRoomDelete(String userId, long roomId) {
        Cursor roomCursor = FriendsTable.instance.queryById(database, roomId);
        try {
            if (roomCursor.moveToNext()) {
                JSONObject jsonObj = new JSONObject().put("type", "roD").put("to", userId)
                        .put("room", FriendsTable.instance.getUserId(roomCursor));

                if (sendEncrypted(jsonObj)) {
                    try {
                        RoomMemberRow roomMemberRow = new RoomMemberRow(RoomMemberTable.INSTANCE);
                        roomMemberRow.loadFirst(RoomMemberTable.INSTANCE.queryByMember(database, roomId, userId));

                        roomMemberRow.setStatus(-1);
                        roomMemberRow.save(database);

                        sendBroadcastAction("al.bts.eagle.userlist_update");
                    } catch (RowNotFoundException ignore) {
                    }
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        } finally {
            roomCursor.close();
        }
        return false;
    }

    /**
     * Creates a room owned by this account, sends "roAM" to the chosen friends, and saves the room
     * and member rows only if the packet was sent.
     */
    public boolean createRoom(String displayName, long groupId, Collection<FriendRow> members) {
        // A count above 30 refuses; with 30 existing rooms a 31st may still be created.
        if (FriendsTable.instance.countRoomsByOwner(database, userId) > 30) {
            return false;
        }

        Random gen = new Random();
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        String roomId;
        synchronized (FriendsTable.instance) {
            // generate an id until a unique one is found
            while (true) {
                // Ids are "r" + a number from 10 to 99 + "-" + own id, 90 possible ids per owner;
                // at most 31 rooms exist, so the loop always finds a free id.
                roomId = "r" + (gen.nextInt(90) + 10) + "-" + userId;

                try {
                    // A hit means the id is taken and the loop tries again; a miss fills the new
                    // row and leaves.
                    friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, roomId));
                } catch (RowNotFoundException e) {
                    friendRow.setUserId(roomId);
                    friendRow.setStatus(1);
                    friendRow.setGivenName(displayName);
                    friendRow.setGroupId(groupId);
                    friendRow.setAesKey(SecureChannel.generateAesKey());
                    break;
                }
            }
        }

        try {
            JSONObject json;
            JSONArray newMembers = new JSONArray();
            JSONArray eMessages = new JSONArray();
            byte[] aesKeyBlob = friendRow.getAesKeyBlob();
            RoomMemberRow memberRow;
            ArrayList<RoomMemberRow> storedMembers = new ArrayList<>(members.size());

            for (FriendRow user : members) {

                // Rooms, this account and users not at status 2 are skipped.
                if (user.isRoom() || user.getUserId().equals(userId) || user.getStatus() != 2) {
                    continue;
                }

                memberRow = new RoomMemberRow(RoomMemberTable.INSTANCE);

                memberRow.setMemberUserId(user.getUserId());
                memberRow.setStatus(1);

                storedMembers.add(memberRow);
                newMembers.put(user.getUserId());

                // The room key is encrypted per member with that member's pairwise key, in the
                // same order as newMembers.
                json = new JSONObject().put("key", Base64.encodeToString(aesKeyBlob, Base64.DEFAULT));
                eMessages.put(SecureChannel.encryptJson(json, user.getSecretKey()));
            }

            JSONObject jsonRoomName = new JSONObject().put("name", displayName).put("members", newMembers);
            // The eFriendInfo part makes the receiving handleRoomInvite use the shared-key path.
            JSONObject jsonObj = buildFriendInfo(displayName, friendRow.getAesKeyBlob(), getGroupName(friendRow.getGroupId()));

            jsonObj = jsonObj.put("type", "roAM").put("room", roomId)
                    .put("members", newMembers)
                    .put("eMessages", eMessages)
                    .put("eRoomInfo", SecureChannel.encryptJson(jsonRoomName, friendRow.getSecretKey()));

            if (sendEncrypted(jsonObj)) {
                friendRow.save(database);

                // The room row must be saved first so its id exists for the member rows' link.
                long rowLinkId = friendRow.getId();
                // add successfully sent members to group
                for (RoomMemberRow member : storedMembers) {
                    member.setLinkId(rowLinkId);
                    member.save(database);
                }

                return true;
            }

        } catch (JSONException ignore) {
        }
        return false;
    }

    /**
     * text1 must not be null; an empty text1 fails the check.
     */
    public boolean isSameNonEmpty(String text1, String text2) {
        return text1.equals(text2) && !text1.isEmpty();
    }

    /**
     * Adds or updates a contact and, for a non-empty secret, runs confirmRequest. Returns false
     * only when confirmRequest fails; the row itself is saved first in all cases.
     */
    public boolean addFriendRequest(String userId, String friendName, long groupId, String secret) {
        FriendRow friendRow = new FriendRow(FriendsTable.instance);
        synchronized (FriendsTable.instance) {
            try {
                friendRow.loadFirst(FriendsTable.instance.queryByUserId(database, userId));
                // Only a row at status 0 moves to 1; higher statuses stay.
                if (friendRow.getStatus() == 0) {
                    friendRow.setStatus(1);
                }
            } catch (RowNotFoundException e) {
                friendRow.setUserId(userId);
                friendRow.setStatus(1);
            }
            friendRow.setGivenName(friendName);
            friendRow.setGroupId(groupId);
            friendRow.save(database);

            if (!secret.isEmpty() && !confirmRequest(friendRow, secret)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the text into parts of at most 1300 bytes and sends each part to every chat.
     */
    public boolean sendChunked(Collection<FriendRow> rows, String message) {
        return sendInChunks(rows, splitMessage(message));
    }

    /**
     * Sends each part to many chats, packing as many chats as fit into one "bM" packet. A chat
     * joins only if its row is at status 2 and attentionR is neither 1 nor 2. Returns false if any
     * packet failed.
     */
    public boolean sendInChunks(Collection<FriendRow> friends, ArrayList<String> subMessages) {
        boolean failed = false;
        ArrayList<ChatSession> activeSessions = new ArrayList<>(friends.size());
        ChatSession session;
        synchronized (MessagesTable.INSTANCE) {

            try {
                for (FriendRow friend : friends) {
                    int attentionR = friend.getAttentionR();

                    if (attentionR != 1 && attentionR != 2 && friend.getStatus() == 2) {
                        // ChatSession wraps one chat for the broadcast; queueMessage prepares its
                        // payload and finishSend takes the packet id or null.
                        activeSessions.add(new ChatSession(this, friend));
                    }
                }

                for (String subMessage : subMessages) {
                    // All chats share one time for a given part.
                    long myCurrentTime = System.currentTimeMillis();

                    int i = 0;
                    // i is the first chat of the next packet; end grows while the packet still
                    // fits.
                    while (i < activeSessions.size()) {
                        // as many sessions as fit into a single packet are sent together
                        JSONObject json = new JSONObject().put("type", "bM");

                        int oneToOneCount = 0;
                        int roomCount = 0;
                        JSONArray members = new JSONArray();
                        JSONArray eMessages = new JSONArray();
                        JSONArray rooms = new JSONArray();
                        JSONArray eRoomMessages = new JSONArray();
                        int end = i;
                        while (end < activeSessions.size()) {

                            session = activeSessions.get(end);
                            // The session's payload for this part is prepared before its size is
                            // tested.
                            session.queueMessage(subMessage, myCurrentTime);

                            Object receiver;
                            int newOneToOneCount;
                            if (!session.isGroup) {
                                receiver = session.chat.getUserId();
                                newOneToOneCount = oneToOneCount + 1;
                                // An array is put first because org.json's accumulate stores a
                                // single value without an array when the key is absent; afterwards
                                // it appends.
                                if (oneToOneCount == 0) {
                                    json.put("members", new JSONArray()).put("eMessages", new JSONArray());
                                }
                                json.accumulate("members", receiver).accumulate("eMessages", session.payload);
                            } else {
                                receiver = new JSONObject().put("room", session.chat.getUserId());
                                int newRoomCount = roomCount + 1;
                                if (roomCount == 0) {
                                    json.put("roomInfos", new JSONArray()).put("eRoomMessages", new JSONArray());
                                }
                                json.accumulate("roomInfos", receiver).accumulate("eRoomMessages", session.payload);
                                roomCount = newRoomCount;
                                newOneToOneCount = oneToOneCount;
                            }

                            // Up to 2600 chars of JSON the chat stays in the packet; the first
                            // chat of a packet always stays, even if alone it is larger.
                            if (json.toString().length() <= 2600 || end == i) {
                                if (!session.isGroup) {
                                    members.put(receiver);
                                    eMessages.put(session.payload);
                                } else {
                                    rooms.put(receiver);
                                    eRoomMessages.put(session.payload);
                                }
                                oneToOneCount = newOneToOneCount;
                                end++;
                                continue;
                            }

                            // the packet is too long, leave out the last session
                            if (!session.isGroup) {
                                // The last chat does not fit: its arrays are rebuilt from the
                                // lists of accepted entries, or removed if it was the only one of
                                // its kind. Example: chats adding about 1000 chars each give A and
                                // B in one packet, and C starts the next one.
                                if (newOneToOneCount - 1 == 0) {
                                    json.remove("members");
                                    json.remove("eMessages");
                                } else {
                                    json.put("members", members).put("eMessages", eMessages);
                                }
                            } else if (roomCount - 1 == 0) {
                                json.remove("roomInfos");
                                json.remove("eRoomMessages");
                            } else {
                                json.put("roomInfos", rooms).put("eRoomMessages", eRoomMessages);
                            }
                            break;
                        }

                        // One send per packet; every chat in it receives the same packet id, or
                        // null on failure.
                        String response = sendPacket(json);
                        for (; i < end; i++) {
                            activeSessions.get(i).finishSend(response);
                        }
                        i = end;
                        // A single failed packet makes the whole call report failure, but the
                        // remaining packets are still sent.
                        failed = response == null ? true : failed;
                    }
                }
            } catch (JSONException ignore) {
            }

            return !failed;
        }
    }

    /**
     * Sends text to one friend or room, one stored message per part. Returns -1 when the row is
     * not at status 2, otherwise the number of parts that failed. Each successful part becomes the
     * prevId/prevTime of the next.
     */
    public int sendRoomMessages(FriendRow friendRow, String text) {
        // only friends can be sent messages
        if (friendRow.getStatus() != 2) {
            return -1;
        }

        int failedNum = 0;
        ArrayList<String> subMessages = splitMessage(text);

        // The chain starts from the last sent message; if that row is gone, the latest message
        // before its id is used; with none, both values are 0.
        long myMsgPrevId = friendRow.getLastSentMessageId();
        long myMsgTime, myMsgPrevTime;

        Cursor queue = MessagesTable.INSTANCE.queryById(database, myMsgPrevId);
        if (queue.moveToNext()) {
            myMsgPrevTime = MessagesTable.INSTANCE.getMyTime(queue);
        } else {
            queue.close();
            queue = MessagesTable.INSTANCE.queryLatestBefore(database, friendRow.getId(), myMsgPrevId);
            if (queue.moveToNext()) {
                myMsgPrevId = MessagesTable.INSTANCE.readId(queue);
                myMsgPrevTime = MessagesTable.INSTANCE.getMyTime(queue);
            } else {
                myMsgPrevTime = 0;
                myMsgPrevId = 0;
            }
        }
        queue.close();


        // The whole chain is built under the messages lock so no other send can get between its
        // links.
        synchronized (MessagesTable.INSTANCE) {

            boolean isRoom = friendRow.isRoom();

            // Read receipts go only to one-to-one chats with attentionC 0 or more, and only with
            // the first successful part.
            JSONArray readIds = null;
            if (!friendRow.isRoom() && friendRow.getAttentionC() >= 0) {
                readIds = loadReadIds(friendRow.getId());
            }

            for (String subMessage : subMessages) {
                myMsgTime = System.currentTimeMillis();

                MessageRow newMsgRow = new MessageRow(MessagesTable.INSTANCE);
                newMsgRow.setLinkId(friendRow.getId());

                // Rooms record the latest received order as this message's room order; one-to-one
                // chats record it as received time.
                if (isRoom) {
                    newMsgRow.setRoomOrder(friendRow.getLastReceivedMessageTime());
                } else {
                    newMsgRow.setReceivedTime(friendRow.getLastReceivedMessageTime());
                }
                newMsgRow.setType(0);
                newMsgRow.setMyTime(myMsgTime);
                newMsgRow.setContent(subMessage);
                // The row is saved first because its id is the message id sent to the peer.
                newMsgRow.save(database);

                String packetId;
                if (isRoom) {
                    packetId = sendRoomMessagePacket(newMsgRow.getId(), myMsgPrevId, myMsgPrevTime, myMsgTime, subMessage, friendRow, null);
                } else {
                    packetId = sendMessagePacket(newMsgRow.getId(), myMsgPrevId, myMsgPrevTime, myMsgTime, subMessage, readIds, friendRow);
                }

                if (packetId != null) {
                    myMsgPrevId = newMsgRow.getId();

                    friendRow.setLastSentMessageId(myMsgPrevId);
                    friendRow.setLastMessageTime(myMsgTime);

                    // After the receipts went out once, the messages are marked read and later
                    // parts carry none.
                    if (readIds != null) {
                        MessagesTable.INSTANCE.markRead(database, friendRow);
                        readIds = null;
                    }
                    friendRow.save(database);

                    MessagePacketRow packetRow = new MessagePacketRow(MessagePacketTable.INSTANCE);
                    packetRow.setPacketId(packetId);
                    packetRow.setMessageId(myMsgPrevId);
                    packetRow.setLinkId(friendRow.getId());
                    packetRow.save(database);
                } else {
                    // A failed part is deleted and counted, and prevTime stays at the last
                    // successful part.
                    newMsgRow.delete(database);
                    ++failedNum;
                    myMsgTime = myMsgPrevTime;
                }
                // On failure myMsgTime was set to the previous time above, so this assignment
                // keeps the chain unchanged.
                myMsgPrevTime = myMsgTime;
            }

            return failedNum;
        }
    }

    public void checkSessionTimeout() {
        synchronized (this) {
            // Acts only after more than 1800000 ms (30 minutes) since lastActiveTime with an open
            // database.
            if (database != null && (SystemClock.elapsedRealtime() - lastActiveTime > 1800000)) {
                if (activity == null) {
                    // With no activity screen the session is fully reset.
                    resetSession();

                } else if (activity instanceof LoginActivity) {
                    // save a copy of the pin since it will be removed from memory
                    String pin = this.pin;
                    // On the login screen only the database is closed; the local copy keeps
                    // whether a pin existed after closeDatabase clears it.
                    closeDatabase();

                    // Only accounts with a pin ask the login screen to adjust its layout.
                    if (pin != null) {
                        sendBroadcastAction("al.bts.eagle.adjust_layout");
                    }
                }
            }
        }
    }

    /**
     * The row id doubles as notification id, truncated to int; both the plain and the
     * "poke"-tagged notification are cancelled, and the poke sound stops if it belongs to this id.
     */
    public void cancelNotifications(long id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = (int) id;
        notificationManager.cancel(notificationId);
        notificationManager.cancel("poke", notificationId);

        stopPokeSoundFor(id);
    }

    /**
     * Owners leave with "roDM", other members with "roD"; the local row is deleted only after the
     * packet was sent.
     */
    public boolean removeRoom(FriendRow roomRow) {
        // notify the members that you have left the group
        try {
            boolean result = sendEncrypted(new JSONObject().put("type",
                    (isOwnRoom(roomRow.getUserId()) ? "roDM" : "roD"))
                    .put("room", roomRow.getUserId()));
            if (result) {
                deleteFriendRow(roomRow);
                return true;
            }
        } catch (JSONException ignore) {
        }
        return false;
    }

    /**
     * A wrong pin clears the pin held in memory, so every later checkPin fails until
     * verifyPassword reloads it; enteredPin must not be null.
     */
    public boolean checkPin(String enteredPin) {
        if (enteredPin.equals(pin)) {
            return true;
        }

        // wrong pin wipe old pin from memory for security
        pin = null;
        return false;
    }

    /**
     * Saves to the settings table only when the pin changed; returns true for any valid matching
     * pair.
     */
    public boolean setPinIfValid(String newPin, String pinConfirm) {
        if (isSameNonEmpty(newPin, pinConfirm)) {

            if (!newPin.equals(pin)) {
                SettingsTable.instance.setValue(database, "pin", newPin);
                pin = newPin;
            }
            return true;
        }
        return false;
    }

    /**
     * Stops the sound only if it belongs to this id; pokeId returns to 0.
     */
    public void stopPokeSoundFor(long id) {
        if (pokeId == id) {
            pokeId = 0;
            if (pokeSound != null) {
                pokeSound.stop();
            }
        }
    }

    // a screen opened from a notification silences that notification's poke sound
    public void silencePokeFor(long id) {
        stopPokeSoundFor(id);
    }

    // the poke sound has played for 10 seconds
    void stopPokeSound(int notificationId) {
        // Stops the poke sound whenever one is loaded.
        if (pokeSound != null) {
            pokeSound.stop();
        }
    }

    // the first poke sound is over, play it again for the poke that came while it played
    void replayPokeSound(int notificationId) {
        // Replays only if the poke is still current, that is not dismissed or cancelled; the new
        // play again stops after 10000 ms.
        if (pokeSound != null && pokeId == notificationId) {
            pokeSound.stop();
            lastPokeSoundTime = SystemClock.elapsedRealtime();
            new Handler().postDelayed(new StopPokeSoundRunnable(this, lastPokeSoundTime, notificationId), 10000);
            pokeSound.play();
        }
    }

    /**
     * Drops all requests received for this row and clears its attention and notifications, under
     * the friends lock.
     */
    public void discardRequests(FriendRow friendRow) {
        synchronized (FriendsTable.instance) {
            ReceivedRequestsTable.INSTANCE.deleteByColumn(database, friendRow.getId());
            clearUnread(friendRow);
        }
    }

    /**
     * Cancels this row's notifications and sets attentionR to 0.
     */
    public void clearUnread(FriendRow friendRow) {
        cancelNotifications(friendRow.getId());
        friendRow.setAttentionR(0);
        friendRow.save(database);
    }

    /**
     * Returns true when not locked. While locked, more than 180000 ms since the last activity
     * clears the lock; otherwise the stamp is reset to 0 and the "reset_alarm" set by touchSession
     * is cancelled.
     */
    public boolean checkSessionLocked() {
        synchronized (this) {
            if (locked) {
                if (SystemClock.elapsedRealtime() - lastActiveTime > 180000) {
                    locked = false;

                } else {
                    lastActiveTime = 0;
                    // cancel the pending reset alarm for the current session
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(
                            PendingIntent.getBroadcast(context, 0, new Intent(context, MyBroadcastReceiver.class).setAction("reset_alarm"), 0));
                }
            }
            return !locked;
        }
    }

    /**
     * An SQLiteException from opening counts as a failed login and returns false. Any other
     * RuntimeException, including one from processQueuedPackets, shows an error toast and still
     * returns true.
     */
    public boolean openAccount(String password) {
        synchronized (this) {
            try {
                try {
                    openDatabase(password);
                } catch (SQLiteException e) {
                    return false;
                }
                // Keys must be loaded before the queue is replayed, since decryption needs
                // keyStore.
                loadAccountKeys();
                processQueuedPackets();
                MessagesTable.INSTANCE.cleanOld(database);
                return true;

            } catch (RuntimeException dbInaccessibleNonRepeatableError) {
                Toast.makeText(context, R.string.toast_error, Toast.LENGTH_LONG).show();
                return true;
            }
        }
    }

    // checks the password on the login screen, where the database may have been closed
    public boolean checkLoginPassword(String password) {
        // With the database closed the password reopens the account; with it open, verifyPassword
        // compares it.
        return database == null ? openAccount(password) : verifyPassword(password);
    }

    /**
     * Requires matching passwords of at least 8 chars.
     */
    public boolean isValidPassword(String password, String verifyPassword) {
        return password.equals(verifyPassword) && !password.isEmpty() && password.length() >= 8;
    }

    /**
     * Sends read receipts for all pending received messages; they are marked read only after the
     * "mr" packet went out.
     */
    public void reportMessagesRead(FriendRow friendRow) {
        synchronized (MessagesTable.INSTANCE) {
            try {
                JSONArray readIds = loadReadIds(friendRow.getId());
                if (readIds != null && sendMessagesRead(friendRow, readIds)) {
                    MessagesTable.INSTANCE.markRead(database, friendRow);
                }
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * While locked, stamps the activity time and sets a "reset_alarm" 1800000 ms ahead; an equal
     * PendingIntent replaces the earlier alarm. Returns the lock flag.
     */
    public boolean touchSession() {
        synchronized (this) {
            if (locked) {
                lastActiveTime = SystemClock.elapsedRealtime();
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 1800000, PendingIntent.getBroadcast(context, 0,
                                new Intent(context, MyBroadcastReceiver.class).setAction("reset_alarm"), 0));
            }
            return locked;
        }
    }

    /**
     * Requires an open database; its password is compared with the entry. A match reloads the pin
     * if checkPin cleared it; a mismatch closes the whole session.
     */
    public boolean verifyPassword(String password) {
        if (database.password.equals(password)) {

            if (pin == null) {
                // retrieve the pin from db
                pin = SettingsTable.instance.getValue(database, "pin");
            }
            return true;
        }

        resetSession();
        return false;
    }

    /**
     * An encrypted account changes its password in place. An eagle.db account is converted: its
     * stored "password" setting is removed, exportEncrypted is called with the new password, and
     * convert.db must open with it. The result then becomes enc_eagle.db and the session opens.
     */
    public boolean changePassword(String password, String verifyPassword) {
        if (isValidPassword(password, verifyPassword)) {

            if (isDatabaseEncrypted()) {
                database.changePassword(password);
                return true;
            }

            synchronized (this) {
                try {
                    // A leftover convert.db from an earlier attempt is removed first.
                    context.deleteDatabase("convert.db");

                    EncryptedDatabaseHelper tempDbHelper;
                    tempDbHelper = new EncryptedDatabaseHelper(context, "", "eagle.db");
                    SettingsTable.instance.removeValue(tempDbHelper, "password");

                    tempDbHelper.exportEncrypted(password);
                    tempDbHelper.close();

                    // Opening convert.db with the new password checks the result before eagle.db
                    // is given up.
                    tempDbHelper = new EncryptedDatabaseHelper(context, password, "convert.db", true);
                    tempDbHelper.close();

                } catch (RuntimeException dbAccessFailure) {
                    // Any failure deletes convert.db and leaves eagle.db as it was.
                    context.deleteDatabase("convert.db");
                    return false;
                }

                // Runs outside the try, after both helpers were closed.
                renameDatabase("convert.db", "enc_eagle.db");

                // open the new encrypted database
                openDatabase(password);

                loadAccountKeys();

                accountState = 1;

                // eagle.db is deleted only after the new database was opened and its keys loaded.
                context.deleteDatabase("eagle.db");
            }
            return true;
        }
        return false;
    }

    public boolean isLocked() {
        return locked;
    }

    // wipes the account and opens an empty one when the fake password is entered
    public boolean openFakeAccount(String password) {
        // Works once: fakePassword is cleared after use, and wipeAccountData removes its
        // preference copy. The new account gets a random six-digit id from 100000 to 999999.
        if (!password.equals(fakePassword)) {
            return false;
        }
        synchronized (this) {
            wipeAccountData();
            fakePassword = null;
            openDatabase(password);
            loadAccountKeys();
            saveUserId(String.valueOf(new Random().nextInt(900000) + 100000));
            return true;
        }
    }

    /**
     * The fake password must be valid and differ from the real one; it is written to the settings
     * table, which importDatabase reads, and to preferences, which loadSettings reads before
     * login.
     */
    public boolean setFakePassword(String password, String verifyPassword) {
        if (isValidPassword(password, verifyPassword) && !database.password.equals(password)) {
            SettingsTable.instance.setValue(database, "fakePassword", password);

            context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).edit()
                    .putString("fakePassword", password).apply();
            fakePassword = password;
            return true;
        }
        return false;
    }

    /**
     * Copies the file to import.db and tries three ways: with a non-empty password, as an
     * encrypted database; if that fails, decrypted through copyFile mode 2; then, unless an
     * encrypted account is in place, as an eagle.db account. import.db is always deleted, and the
     * copyFile result code picks the toast.
     */
    public int importDatabase(String password, String sourcePath) {
        synchronized (this) {
            File sourceFile = new File(sourcePath);
            File destinationFile = context.getDatabasePath("import.db");

            // The database directory may not exist yet on a fresh install.
            if (!destinationFile.getParentFile().exists()) {
                destinationFile.getParentFile().mkdir();
            }

            int result = copyFile(sourceFile, destinationFile, 0, null);

            // check if the file is encrypted
            if (result == 3 && !password.isEmpty()) {

                try {
                    // Opening succeeds only if the password fits; failure goes to the decryption
                    // path in the catch.
                    EncryptedDatabaseHelper importEncDb = new EncryptedDatabaseHelper(context, password, "import.db");
                    importEncDb.close();

                    // Success makes the import the live account, opens it and starts the lock
                    // timer.
                    renameDatabase("import.db", "enc_eagle.db");
                    openDatabase(password);

                    loadAccountKeys();
                    accountState = 1;
                    startLockTimer();
                    // The preference copy of the fake password follows the imported settings
                    // table: removed if the import has none, replaced if it differs.
                    String importedFakePassword = SettingsTable.instance.getValue(database, "fakePassword");
                    if (importedFakePassword == null && fakePassword != null) {
                        context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).edit().remove("fakePassword").apply();
                        fakePassword = null;
                    } else if (importedFakePassword != null && !importedFakePassword.equals(fakePassword)) {
                        context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).edit().putString("fakePassword", importedFakePassword)
                                .apply();
                        fakePassword = importedFakePassword;
                    }
                } catch (RuntimeException dbAccessFailure) {
                    // The file is copied again through pbeDecrypt; a wrong password returns 0 from
                    // copyFile, mapped to password not ok.
                    result = copyFile(sourceFile, destinationFile, 2, password);
                }

            }

            // accountState already 1, from the step above or an earlier account, skips this block.
            if (result == 3 && accountState != 1) {
                try {
                    // The file must open the way loadSettings opens eagle.db; otherwise the result
                    // becomes 0.
                    EncryptedDatabaseHelper importUnEncDb = new EncryptedDatabaseHelper(context, "", "import.db");
                    importUnEncDb.close();

                    // The session stays closed and accountState 2 routes the user to the login
                    // screen.
                    renameDatabase("import.db", "eagle.db");

                    // do not open db to remain in the login screen
                    accountState = 2;
                } catch (RuntimeException errImport) {
                    result = 0;
                }
            }

            // cleanup
            context.deleteDatabase("import.db");

            // 0 means a password or format problem, 2 a missing file, 3 success; other codes are
            // reported as import failed.
            switch (result) {
                case 0:
                    return R.string.toast_password_not_ok;
                case 2:
                    return R.string.toast_file_not_found;
                case 3:
                    saveProperty("importFile", sourceFile.getAbsolutePath());
                    return R.string.toast_import_succeeded;
                default:
                    return R.string.toast_import_failed;
            }
        }
    }

    /**
     * Starts a locked session with a fresh activity stamp.
     */
    public void startLockTimer() {
        synchronized (this) {
            locked = true;
            lastActiveTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Records the time of every received id for scheduleDailyRegistration. A new id is stored: it
     * returns true when not signed in, signs out locally and returns false with the database
     * closed, and otherwise resyncs. An unchanged id resyncs only when signed in, open and at
     * state 0. null returns false.
     */
    public boolean handleRegistrationId(String registrationId) {
        synchronized (this) {
            if (registrationId != null) {

                // store when the registration id was last received
                context.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).edit()
                        .putLong("registerAlarm", System.currentTimeMillis()).apply();

                if (!registrationId.equals(regId)) {
                    setRegId(registrationId);

                    if (!isSignedIn()) {
                        return true;
                    }
                    // A changed id cannot be synced without keys, so the account is signed out
                    // locally.
                    if (database == null) {
                        signOutLocally();
                        return false;
                    }

                    return syncUserInfo();
                }

                // With nothing left to resync the call counts as success.
                if (!isSignedIn() || database == null || signedInState != 0) {
                    return true;
                }
                return syncUserInfo();
            }
            return false;
        }
    }

    // returns 0 if the room owner is not a friend, 1 if the request was not sent and 2 if it was sent
    public int requestJoinRoom(String roomId, String userId) {
        // For others' rooms, or when no target is given, the request goes to the owner taken from
        // the room id; a target other than this account must be a friend at status 2.
        int result;
        try {
            result = 2;
            if (!isOwnRoom(roomId) || (userId == null)) {
                userId = getRoomOwnerId(roomId);
            }

            // Asking oneself, as owner, skips the friend check.
            if (!userId.equals(this.userId)) {
                Cursor friendCursor = FriendsTable.instance.queryByUserId(database, userId);
                try {
                    if (!friendCursor.moveToNext()) {
                        return 0;
                    }
                    if (FriendsTable.instance.getStatus(friendCursor) != 2) {
                        return 0;
                    }
                } finally {
                    friendCursor.close();
                }
            }

            JSONObject jsonObj = new JSONObject().put("type", "roJRq").put("room", roomId).put("fsD", true);
            // Only requests about this account's own room to another user carry a "to"; all others
            // have none.
            if (isOwnRoom(roomId) && !userId.equals(this.userId)) {
                jsonObj.put("to", userId);
            }
            if (!sendEncrypted(jsonObj)) {
                result = 1;
            }

        } catch (JSONException e) {
            result = 1;
        }
        return result;
    }

    /**
     * The localized default-group label is mapped to an empty name before lookup; a missing name
     * creates a new group row, so a saved row id is always returned.
     */
    public long getOrCreateGroupId(String groupName) {
        if (groupName.equals(context.getResources().getText(R.string.label_default_group))) {
            groupName = "";
        }

        GroupRow groupRow = new GroupRow(GroupsTable.instance);
        try {
            groupRow.loadFirst(GroupsTable.instance.queryByName(database, groupName));
        } catch (RowNotFoundException e) {
            groupRow.setName(groupName);
            groupRow.save(database);
        }
        return groupRow.getId();
    }

    /**
     * True for both account kinds, accountState 1 or 2.
     */
    public boolean isSignedIn() {
        return accountState != 0;
    }

    /**
     * Only enc_eagle.db accounts count; an eagle.db account returns false.
     */
    public boolean isDatabaseEncrypted() {
        return accountState == 1;
    }

    public boolean sendRoomInviteRequest(String roomId) {
        boolean result = false;
        try {
            result = sendEncrypted(new JSONObject().put("type", "roIRq").put("room", roomId));
        } catch (JSONException ignore) {
        }
        return result;
    }

    /**
     * Null before "su" was answered and after closeDatabase.
     */
    public boolean hasUserId() {
        return userId != null;
    }

    public boolean sendPoke(String userId) {
        boolean result = false;
        try {
            result = sendEncrypted(new JSONObject().put("type", "p").put("to", userId));
        } catch (JSONException ignore) {
        }
        return result;
    }

    public boolean isSignedOut() {
        return signedInState == 0;
    }

    /**
     * Tests the room id suffix against this account's id.
     */
    public boolean isOwnRoom(String roomId) {
        return endsWithUserId(roomId, userId);
    }

    /**
     * With the database closed the acknowledgement is queued as {"packetId": ...}, which
     * processQueuedPackets recognises by that field.
     */
    public void acknowledgeMessage(String packetId) {
        synchronized (this) {
            if (database == null) {
                try {
                    queuePacket(new JSONObject().put("packetId", packetId), null, null);
                } catch (JSONException ignore) {
                }
            } else {
                markDeliveredToServer(packetId);
            }
        }
    }

    public boolean isSignedInFully() {
        return signedInState == 2;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Returns an empty string if the package cannot be found.
     */
    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Restricted to the app package so only its own receivers get these actions.
     */
    public void sendBroadcastAction(String action) {
        Intent intent = new Intent(action).setPackage("al.bts.eagle");
        context.sendBroadcast(intent);
    }

    public String getPin() {
        return pin;
    }

    /**
     * Uses android.text.ClipboardManager; any exception results in the "not copied" toast.
     */
    public void copyToClipboard(String text) {
        boolean success = false;
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            success = true;
        } catch (Exception ignore) {
        }

        Toast.makeText(context, success ? R.string.toast_copied : R.string.toast_not_copied, Toast.LENGTH_SHORT).show();
    }

    public String getFakePassword() {
        return fakePassword;
    }

    /**
     * Tries to tell the server first, encrypted if a user id exists, otherwise with keyStore's
     * public value; the local account is removed in every case.
     */
    public void signOut() {
        try {
            JSONObject jsonObj = new JSONObject().put("type", "so");
            if (hasUserId()) {
                sendEncrypted(jsonObj);
            } else {
                sendWithKey(jsonObj, keyStore);
            }
        } catch (JSONException ignore) {

        }

        synchronized (this) {
            resetSession();
            // The session is closed before enc_eagle.db is deleted.
            context.deleteDatabase("enc_eagle.db");

            setSignedIn(0);
            accountState = 0;

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    /**
     * A failed registration check drops the state to 0 and reports false.
     */
    public boolean tryUnlock() {
        synchronized (this) {
            if (!checkGcmRegistration()) {
                setSignedIn(0);
                return false;
            }
            return true;
        }
    }

    /**
     * Blocking network call; an IOException reports false without changing any state.
     */
    public boolean checkGcmRegistration() {
        synchronized (this) {
            try {
                return handleRegistrationId(gcm.register("YOUR_GCM_SENDER_ID"));
            } catch (IOException noConnectionError) {
                return false;
            }
        }
    }

    /**
     * Returns true whenever a registration id exists, even if the sync packet fails.
     */
    public boolean refreshRegistration() {
        synchronized (this) {
            registerGcm();

            if (regId != null) {
                syncUserInfo();
                return true;
            }
            return false;
        }
    }

    /**
     * Sends friend entries to this account's server-side list in "fsU" packets of five. Status 2
     * entries of any kind, and status 1 entries that are not rooms, are included. Example: 12
     * entries go as 5, 5 and 2.
     */
    public boolean syncFriendships() {
        try {
            JSONObject jsonObj = new JSONObject().put("type", "fsU");

            JSONArray friendships = new JSONArray();
            boolean result = true;
            int count = 0;
            int status;

            Cursor allGroups = GroupsTable.instance.queryAll(database);
            while (allGroups.moveToNext()) {
                // go through contacts in this group
                Cursor group = FriendsTable.instance.queryByGroupId(database, GroupsTable.instance.readId(allGroups));
                while (group.moveToNext()) {

                    status = FriendsTable.instance.getStatus(group);
                    if (status != 2 && (FriendsTable.instance.isRoom(group) || status != 1)) {
                        continue;
                    }

                    // The group name comes from the outer group cursor, since friends are read
                    // group by group.
                    friendships.put(buildFriendInfo(FriendsTable.instance.getDisplayName(group), FriendsTable.instance.getAesKeyBlob(group),
                            GroupsTable.instance.getName(allGroups)).put("to", FriendsTable.instance.getUserId(group)));

                    ++count;
                    if (count == 5) {
                        // put replaces the previous batch in the same object. After one failed
                        // batch, && skips sending the later ones.
                        result = result && sendEncrypted(jsonObj.put("friendships", friendships));
                        friendships = new JSONArray();
                        count = 0;
                    }
                }
                group.close();
            }
            allGroups.close();

            // The last partial batch goes out only if it holds entries.
            if (count != 0) {
                return result && sendEncrypted(jsonObj.put("friendships", friendships));
            }

            return result;

        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The answer arrives as "fsDA" and is applied by handleFriendships.
     */
    public boolean requestFriendSync() {
        try {
            return sendEncrypted(new JSONObject().put("type", "fsDA"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Changes only the sign-in state and broadcasts sign-out; the database and account files
     * remain.
     */
    void signOutLocally() {
        setSignedIn(0);

        sendBroadcastAction("al.bts.eagle.sign_out");
    }

    public void playInAppSound() {
        if (inAppSound != null) {
            inAppSound.play();
        }
    }

    /**
     * Updates the cached flag and the stored preference together.
     */
    public void enableNotifications() {
        notificationsEnabled = true;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.key_notification), true).apply();
    }
}
