package com.zenderel.ghostchat;

import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Plays the relay and one peer for the app: a MockWebServer that upgrades /ws/pro and serves
 * /version.json, pointed at by the app's two system properties. The peer's crypto is the JDK's.
 */
class Peer extends ExternalResource {
    /**
     * A six-character uppercase hex ID, the form the app's new-message dialog takes.
     */
    static final String UID = "A1B2C3", NAME = "Nova";
    final MockWebServer server = new MockWebServer();
    /**
     * Written on OkHttp's reader thread and read on the test thread, so every access locks this
     * list.
     */
    final List<JSONObject> received = new ArrayList<>();
    volatile WebSocket app;
    /**
     * Only onFailure sets this; a clean close handshake leaves it false.
     */
    volatile boolean closed;
    /**
     * Read by the dispatcher on the server thread, so a test may change it before the app checks.
     */
    volatile String version = "4.5.0";
    /** The app's auth packet and the key this peer shares with the app. */
    JSONObject auth;
    byte[] key;
    private KeyPair keys;

    @Override protected void before() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        keys = kpg.generateKeyPair();
        WebSocketListener listener = new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) { app = ws; }
            @Override public void onMessage(WebSocket ws, String text) {
                try {
                    synchronized (received) { received.add(new JSONObject(text)); }
                } catch (Exception e) { throw new RuntimeException(e); }
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { closed = true; }
        };
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // Every other path gets the version JSON, whatever file it names.
                if (r.getPath().startsWith("/ws/pro")) return new MockResponse().withWebSocketUpgrade(listener);
                return new MockResponse().setBody("{\"version\":\"" + version + "\",\"notes\":\"Corrections\","
                        + "\"apk_url\":\"http://localhost/ghostchat.apk\"}");
            }
        });
        // Port 0 takes a free port, and the URLs below carry whichever one was chosen.
        server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("ghostchat.ws_url", server.url("/ws/pro").toString());
        System.setProperty("ghostchat.version_url", server.url("/version.json").toString());
    }

    /**
     * The properties are cleared so the next test's app never reaches this server once it is shut
     * down.
     */
    @Override protected void after() {
        System.clearProperty("ghostchat.ws_url");
        System.clearProperty("ghostchat.version_url");
        try { server.shutdown(); } catch (Exception ignored) {}
    }

    /** Waits, running the app's looper, for the next packet of that type (or call signal) the app sent, and takes it. */
    JSONObject next(Ui ui, String type) {
        // A one-slot array lets the lambda hand the packet out.
        JSONObject[] found = new JSONObject[1];
        ui.until(() -> {
            synchronized (received) {
                // The packet is taken off the list, so two calls of next return two packets in the
                // order they arrived. Removing inside the loop is fine only because the loop
                // returns at once.
                for (JSONObject p : received) if (is(p, type)) { found[0] = p; received.remove(p); return true; }
                return false;
            }
        });
        return found[0];
    }

    boolean got(String type) {
        synchronized (received) { return received.stream().anyMatch(p -> is(p, type)); }
    }

    private static boolean is(JSONObject p, String type) {
        // Call packets match on their sig too, so next(ui, "offer") finds a call_signal with sig
        // "offer".
        return type.equals(p.optString("type")) || type.equals(p.optString("sig"));
    }

    /** Sends a packet to the app as the relay would; the caller waits for what it shows. */
    void send(Ui ui, JSONObject pkt) {
        // The app's socket is known only after onOpen.
        ui.until(() -> app != null);
        app.send(pkt.toString());
    }

    /** Sends an encrypted direct packet from this peer. */
    void direct(Ui ui, String msgId, JSONObject inner) throws Exception {
        // The header stays in clear text and only the inner payload is sealed, with the pairwise
        // key.
        send(ui, seal(key, new JSONObject().put("type", "direct").put("from", UID).put("msg_id", msgId).put("ts", "12:00"), inner));
    }

    void text(Ui ui, String msgId, String text) throws Exception {
        direct(ui, msgId, new JSONObject().put("kind", "text").put("text", text));
    }

    /** The directory with this peer in it. */
    void directory(Ui ui, String name, boolean online) throws Exception {
        JSONObject me = new JSONObject().put("name", name).put("pub", pub()).put("avatar", "").put("online", online);
        send(ui, new JSONObject().put("type", "directory").put("users", new JSONObject().put(UID, me)));
    }

    /** Creates the vault, waits for the app's auth, lists the peer and adds it as a contact through "Nouveau Message". */
    Ui contact() throws Exception {
        Ui ui = listed();
        ui.newChat(UID);
        return ui;
    }

    /** Creates the vault, waits for the app's auth and sends the directory with this peer in it. */
    Ui listed() throws Exception {
        Ui ui = Ui.created("Orion", "1234");
        auth = next(ui, "auth");
        key = secret(auth.getString("pub"));
        directory(ui, NAME, true);
        return ui;
    }

    String pub() {
        byte[] der = keys.getPublic().getEncoded();
        // For secp256r1 the JDK encoding ends with the 65-byte uncompressed point, the raw form
        // that secret() also takes from the app.
        return b64(java.util.Arrays.copyOfRange(der, der.length - 65, der.length));
    }

    /** The ECDH secret with the app's raw public key. */
    byte[] secret(String appPub) throws Exception {
        // This fixed 26-byte prefix plus the app's 65 raw bytes makes the 91-byte encoding that
        // X509EncodedKeySpec accepts.
        byte[] prefix = java.util.HexFormat.of().parseHex("3059301306072a8648ce3d020106082a8648ce3d030107034200");
        byte[] raw = Base64.getDecoder().decode(appPub), der = new byte[91];
        System.arraycopy(prefix, 0, der, 0, 26);
        System.arraycopy(raw, 0, der, 26, 65);
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(keys.getPrivate());
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der)), true);
        return ka.generateSecret();
    }

    /**
     * The first 16 hex digits of SHA-256 of the secret, in upper case, in groups of four, for
     * example "ABCD-EF01-2345-6789".
     */
    static String fingerprint(byte[] secret) throws Exception {
        String hex = java.util.HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(secret));
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16);
    }

    /** Encrypts the inner payload with the key into a packet's iv and ct. */
    static JSONObject seal(byte[] key, JSONObject pkt, JSONObject inner) throws Exception {
        // A fresh random 12-byte IV for each packet, with a 128-bit tag. Decryption fails if
        // either the key or the ct is wrong.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return pkt.put("iv", b64(iv)).put("ct", b64(c.doFinal(inner.toString().getBytes("UTF-8"))));
    }

    static JSONObject open(byte[] key, JSONObject pkt) throws Exception {
        return new JSONObject(new String(openBytes(key, pkt), "UTF-8"));
    }

    static byte[] openBytes(byte[] key, JSONObject pkt) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.getDecoder().decode(pkt.getString("iv"))));
        return c.doFinal(Base64.getDecoder().decode(pkt.getString("ct")));
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
