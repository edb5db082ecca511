package app.eagle;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import java.security.KeyFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: a fresh app for each test, the push service's part (packets handed in as a RECEIVE
 * intent through GcmBroadcastReceiver to GcmIntentService, packets that went upstream read back) and
 * peers that hold their own Diffie-Hellman keys.
 */
public abstract class Harness {
    static final String PIN = "1234";
    static final String PASSWORD = "password1";
    static final String ME = "100";

    Application app;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(ChatService.class, "instance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeApp() throws Exception {
        final ChatService cs = (ChatService) getStatic(ChatService.class, "instance");
        if (cs != null && cs.database != null) {
            cs.database.close();
        }
    }

    ChatService cs() {
        return ChatService.getInstance(app);
    }

    GoogleCloudMessaging gcm() {
        return GoogleCloudMessaging.getInstance(app);
    }

    SecureChannel keys() throws Exception {
        final Field f = ChatService.class.getDeclaredField("keyStore");
        f.setAccessible(true);
        return (SecureChannel) f.get(cs());
    }

    /** An account created and signed in fully by the server's "su" answer. */
    void signedIn() throws Exception {
        cs().createAccount(PIN, PIN, PASSWORD, PASSWORD);
        server(new JSONObject().put("type", "su").put("userId", ME));
        sent();
    }

    /** A packet from the server, sealed with the account's own channel, handed in as the push service does. */
    void server(final JSONObject packet) throws Exception {
        push(keys().encryptToBundle(packet));
    }

    void push(final Bundle extras) {
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        intent.putExtras(extras);
        app.sendBroadcast(intent);
        pump();
    }

    /** ChatActivity started by the given intent, as opened from inside the app (not task root). */
    ActivityController<ChatActivity> chat(final Intent intent) {
        final ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent);
        shadowOf(c.get()).setIsTaskRoot(false);
        c.setup();
        pump();
        return c;
    }

    /** Runs the main looper and every GcmIntentService start until nothing is left. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (GcmIntentService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The packets that went upstream since the last call, opened with the account's channel. */
    List<JSONObject> sent() throws Exception {
        pump();
        final List<JSONObject> out = new ArrayList<>();
        for (Bundle b : gcm().upstream) {
            final JSONObject o = b.getString("2") == null ? new JSONObject() : keys().decryptFromBundle(b);
            out.add(o == null ? new JSONObject() : o);
        }
        gcm().upstream.clear();
        return out;
    }

    JSONObject sentOfType(final String type) throws Exception {
        for (JSONObject o : sent()) {
            if (type.equals(o.optString("type"))) {
                return o;
            }
        }
        return null;
    }

    /** Another user, with a key pair of their own. */
    class Peer {
        final String userId;
        final KeyPair pair;

        Peer(final String userId) throws Exception {
            this.userId = userId;
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
            gen.initialize(new DHParameterSpec(PrefsMigration.DH_PRIME, PrefsMigration.DH_GENERATOR));
            pair = gen.genKeyPair();
        }

        BigInteger y() {
            return ((DHPublicKey) pair.getPublic()).getY();
        }

        SecretKey key() throws Exception {
            final KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(pair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(
                    keys().getPublicValue(), PrefsMigration.DH_PRIME, PrefsMigration.DH_GENERATOR)), true);
            return SecureChannel.toAesKey(agreement.generateSecret());
        }

        JSONObject seal(final JSONObject content) throws Exception {
            return SecureChannel.encryptJson(content, key());
        }

        JSONObject open(final JSONObject sealed) throws Exception {
            return SecureChannel.decryptJson(sealed, key());
        }

        /** A packet from this peer, as the server forwards it. */
        JSONObject packet(final String type) throws Exception {
            return new JSONObject().put("type", type).put("from", userId);
        }
    }

    /** A friend added with a secret and verified by their "r1" answer. */
    Peer friend(final String userId, final String name) throws Exception {
        final Peer peer = new Peer(userId);
        cs().addFriendRequest(userId, name, 1, "secret");
        server(peer.packet("r1").put("publicKeyY", peer.y().toString())
                .put("hash", SecureChannel.hashBase64("secret" + peer.y())));
        sent();
        return peer;
    }

    /** A menu item that carries the row it was opened on, as a context menu hands it to its handler. */
    static RoboMenuItem contextItem(final int id, final ContextMenu.ContextMenuInfo info) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    static void setStatic(final Class<?> c, final String name, final Object value) throws Exception {
        final Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object getStatic(final Class<?> c, final String name) throws Exception {
        final Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
