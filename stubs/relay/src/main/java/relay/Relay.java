/*
 * Stand-in for the GhostChat relay server, which can't be had here: a small working relay on
 * loopback. WebSocket endpoint ws://127.0.0.1:8765/ws/pro (any path) and the version file at
 * http://127.0.0.1:8766/version.json. Users and held packets live in RAM only.
 */
package relay;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Relay extends WebSocketServer {
    static final int WS_PORT = 8765, HTTP_PORT = 8766;

    /** uid -> {name, pub, avatar, online}: the directory sent to every connection. */
    private final JSONObject users = new JSONObject();
    private final Map<String, WebSocket> online = new HashMap<>();
    /** Packets for users who are offline, delivered at their next auth. */
    private final Map<String, List<JSONObject>> held = new HashMap<>();

    Relay() {
        super(new InetSocketAddress("127.0.0.1", WS_PORT));
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}

    @Override public synchronized void onMessage(WebSocket conn, String text) {
        JSONObject pkt = new JSONObject(text);
        String type = pkt.optString("type");
        if ("auth".equals(type)) {
            String uid = pkt.getString("uid");
            users.put(uid, new JSONObject().put("name", pkt.optString("name")).put("pub", pkt.optString("pub"))
                    .put("avatar", pkt.optString("avatar")).put("online", true));
            conn.setAttachment(uid);
            online.put(uid, conn);
            sendDirectory();
            List<JSONObject> waiting = held.remove(uid);
            if (waiting != null) waiting.forEach(p -> deliver(uid, p));
            return;
        }
        String from = conn.getAttachment();
        if (from == null) return;
        pkt.put("from", from);
        switch (type) {
            case "direct": case "ack": case "call_signal":
                deliver(pkt.optString("to"), pkt);
                break;
            case "group_msg":
                JSONArray targets = pkt.optJSONArray("targets");
                for (int i = 0; targets != null && i < targets.length(); i++) {
                    if (!from.equals(targets.optString(i))) deliver(targets.optString(i), pkt);
                }
                break;
            default:
        }
    }

    /** Sends the packet to the user now, or holds it until the user's auth; a direct message reached is acked "delivered". */
    private void deliver(String to, JSONObject pkt) {
        WebSocket conn = online.get(to);
        if (conn == null || !conn.isOpen()) {
            held.computeIfAbsent(to, k -> new ArrayList<>()).add(pkt);
            return;
        }
        conn.send(pkt.toString());
        if ("direct".equals(pkt.optString("type")) && pkt.has("msg_id")) {
            deliver(pkt.getString("from"), new JSONObject().put("type", "ack").put("from", to)
                    .put("msg_id", pkt.get("msg_id")).put("status", "delivered"));
        }
    }

    private void sendDirectory() {
        broadcast(new JSONObject().put("type", "directory").put("users", users).toString());
    }

    @Override public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String uid = conn.getAttachment();
        if (uid == null || online.get(uid) != conn) return;
        online.remove(uid);
        users.getJSONObject(uid).put("online", false);
        sendDirectory();
    }

    @Override public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override public void onStart() {
        System.out.println("GhostChat relay: ws://127.0.0.1:" + WS_PORT + "/ws/pro");
    }

    public static void main(String[] args) throws Exception {
        Path versionFile = Paths.get(args.length > 0 ? args[0] : "version.json");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/version.json", ex -> {
            byte[] body = Files.readAllBytes(versionFile);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        http.start();
        System.out.println("Version file: http://127.0.0.1:" + HTTP_PORT + "/version.json");
        new Relay().start();
    }
}
