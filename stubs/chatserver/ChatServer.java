/*
 * Stand-in for the chat server, which can't be had here: own code written from what the app sends
 * and reads. Listens on 127.0.0.1 only and answers POST /api/alo/inbox with JSON for the actions
 * the app uses: "send" appends a row to the inbox of "to", "peek" hands a phone its rows with the
 * server's time, "push-token" keeps a phone's push token. The first pinHash seen for a phone is
 * kept, and any other gets 403. Prints one line for each request.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer {
    private final HttpServer http;
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, JSONArray> inboxes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private long lastRowId = 0;
    /** The server's clock: rows' ts and peek's now. */
    public volatile Clock clock = Clock.systemUTC();
    /** Every line printed, one a request; read by other threads while requests come in. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/alo/inbox", this::exchange);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/alo/inbox";
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 400;
        String reply = "{\"ok\":false}";
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new IllegalArgumentException("POST only");
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                JSONObject r = handle(req);
                status = r.optBoolean("ok") ? 200 : (Integer) r.remove("status");
                reply = r.toString();
            }
        } catch (Exception e) {
            print("bad request: " + e.getMessage());
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** Answers one request; a refusal carries its HTTP status. */
    public synchronized JSONObject handle(JSONObject req) throws JSONException {
        String action = req.optString("action"), phone = req.optString("phone"), pinHash = req.optString("pinHash");
        if (phone.isEmpty() || pinHash.isEmpty()) return refuse(400, action + " without phone or pinHash");
        if (!pins.computeIfAbsent(phone, k -> pinHash).equals(pinHash)) return refuse(403, action + " " + phone + ": wrong pinHash");
        long now = clock.millis();
        switch (action) {
            case "send": {
                String to = req.optString("to");
                JSONObject payload = req.optJSONObject("payload");
                if (to.isEmpty() || payload == null) return refuse(400, "send " + phone + ": no to or payload");
                JSONObject row = new JSONObject(payload.toString());
                String mid = payload.optString("mid", payload.optString("callId"));
                row.put("rowId", ++lastRowId).put("mid", mid.isEmpty() ? UUID.randomUUID().toString() : mid)
                   .put("from", phone).put("ts", now);
                inboxes.computeIfAbsent(to, k -> new JSONArray()).put(row);
                print("send " + phone + " -> " + to + ": " + row);
                return new JSONObject().put("ok", true);
            }
            case "peek": {
                JSONArray items = inboxes.getOrDefault(phone, new JSONArray());
                print("peek " + phone + ": " + items.length() + " items");
                return new JSONObject().put("ok", true).put("now", now).put("items", items);
            }
            case "push-token": {
                tokens.put(phone, req.optString("token"));
                print("push-token " + phone + ": " + req.optString("platform") + " " + req.optString("token"));
                return new JSONObject().put("ok", true);
            }
            default:
                return refuse(400, "unknown action " + action);
        }
    }

    private JSONObject refuse(int status, String why) throws JSONException {
        print("refused " + why);
        return new JSONObject().put("ok", false).put("status", status);
    }

    private void print(String line) {
        log.add(line);
        System.out.println("[chat-server] " + line);
    }

    public void stop() {
        http.stop(0);
    }
}
