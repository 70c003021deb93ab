/*
 * Keeps this device's Firebase push token saved in the "alo_notify" preferences and registered
 * with the chat server. It also turns incoming call-request pushes into call handling. Tokens
 * arrive through onNewToken or through fetchAndReport asking Firebase directly. Both paths save
 * the token under "fcmToken" and then call reportToken. reportToken posts the stored phone, PIN
 * hash and token only when all three are present and the token differs from "fcmTokenReported",
 * which is written only after a 200 reply.
 */
package com.prinelor.alo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class AloFcmService extends FirebaseMessagingService {
    private static final String API = System.getProperty("alo.api", "https://chat-api.example/api/alo/inbox");

    @Override
    public void onNewToken(String t) {
        super.onNewToken(t);
        // Null or empty tokens are dropped before saving, so a blank value never overwrites a
        // stored one.
        if (t == null || t.isEmpty()) return;
        // apply() updates the in-memory preferences at once, so the background read in reportToken
        // already sees the new token.
        getSharedPreferences(NotifyReceiver.PREFS, Context.MODE_PRIVATE).edit().putString("fcmToken", t).apply();
        reportToken(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage m) {
        super.onMessageReceived(m);
        Map<String, String> d = m.getData();
        if (d == null) return;
        SharedPreferences p = getSharedPreferences(NotifyReceiver.PREFS, Context.MODE_PRIVATE);
        String phone = p.getString("phone", "");
        String pinHash = p.getString("pinHash", "");
        if (phone == null || phone.isEmpty() || pinHash == null || pinHash.isEmpty()) return;  // not signed in
        if ("call-request".equals(d.get("type"))) {
            // Only the "call-request" type is acted on and other data pushes are ignored; missing
            // fields reach handleCallPush as empty strings through nonNull.
            NotifyReceiver.handleCallPush(this,
                nonNull(d.get("mid")), nonNull(d.get("kind")), nonNull(d.get("from")), nonNull(d.get("fromUser")),
                nonNull(d.get("group")), nonNull(d.get("groupName")));
        }
    }

    private static String nonNull(String s) { return s == null ? "" : s; }

    public static void fetchAndReport(final Context ctx) {
        final Context app = ctx.getApplicationContext();
        try {
            // The listener runs when Firebase's token task finishes; a failed task or an empty
            // result saves and reports nothing.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                        app.getSharedPreferences(NotifyReceiver.PREFS, Context.MODE_PRIVATE).edit()
                           .putString("fcmToken", task.getResult()).apply();
                        reportToken(app);
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    public static void reportToken(final Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences p = app.getSharedPreferences(NotifyReceiver.PREFS, Context.MODE_PRIVATE);
                String phone = p.getString("phone", "");
                String pin = p.getString("pinHash", "");
                String token = p.getString("fcmToken", "");
                if (phone == null || phone.isEmpty() || pin == null || pin.isEmpty() || token == null || token.isEmpty()) return;
                // A token equal to the last one the server accepted is not posted again, so
                // repeated calls from onCreate and onNewToken send no request.
                if (token.equals(p.getString("fcmTokenReported", ""))) return;

                JSONObject body = new JSONObject();
                body.put("action", "push-token");
                body.put("platform", "android");
                body.put("phone", phone);
                body.put("pinHash", pin);
                body.put("token", token);

                HttpURLConnection c = (HttpURLConnection) new URL(API).openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                // Any other status or an exception leaves fcmTokenReported unchanged, so the next
                // reportToken call retries the same token.
                if (c.getResponseCode() == 200) {
                    p.edit().putString("fcmTokenReported", token).apply();   // remember the reported token so it isn't sent again
                }
                c.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }
}
