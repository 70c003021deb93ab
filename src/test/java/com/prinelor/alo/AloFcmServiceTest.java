package com.prinelor.alo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AloFcmServiceTest extends AloTestBase {

    private final AloFcmService fcm = Robolectric.setupService(AloFcmService.class);

    /** Firebase keeps a data key "from" out of getData(), so a push names its caller by fromUser. */
    private static RemoteMessage push(String type, String mid, String fromUser) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", type).addData("mid", mid).addData("kind", "voice").addData("fromUser", fromUser).build();
    }

    @Test public void aCallPushRingsOncePerMidWhenSignedIn() {
        String caller = "user" + phone;
        fcm.onMessageReceived(push("call-request", "p1", caller));
        assertTrue(notifications().isEmpty());               // signed out
        signIn();
        fcm.onMessageReceived(push("call-decline", "p0", caller));
        assertTrue(notifications().isEmpty());
        fcm.onMessageReceived(push("call-request", "p1", caller));
        assertEquals("@" + caller, title(notifications().get(0)));
        cancelAll();
        fcm.onMessageReceived(push("call-request", "p1", caller));
        assertTrue(notifications().isEmpty());
    }

    @Test public void aNewTokenIsStoredAndPosted() throws Exception {
        signIn();
        fcm.onNewToken("tok-" + phone);
        assertEquals("tok-" + phone, prefs.getString("fcmToken", ""));
        await(() -> ("tok-" + phone).equals(prefs.getString("fcmTokenReported", "")));
        assertTrue(server.log.contains("push-token " + phone + ": android tok-" + phone));
    }

    private long posts() {
        synchronized (server.log) { return server.log.stream().filter(l -> l.startsWith("push-token " + phone + ":")).count(); }
    }

    @Test public void reportTokenPostsOncePerAcceptedTokenAndAgainAfterARefusal() throws Exception {
        server.handle(new JSONObject().put("action", "peek").put("phone", phone).put("pinHash", "other"));
        signIn();                                            // with a PIN the server refuses
        prefs.edit().putString("fcmToken", "t1").apply();
        AloFcmService.reportToken(app);
        await(() -> server.log.contains("refused push-token " + phone + ": wrong pinHash"));
        assertFalse(prefs.contains("fcmTokenReported"));

        prefs.edit().putString("pinHash", "other").apply();
        AloFcmService.reportToken(app);
        await(() -> "t1".equals(prefs.getString("fcmTokenReported", "")));
        AloFcmService.reportToken(app);                      // already accepted: nothing sent
        Thread.sleep(500);
        assertEquals(1, posts());
        prefs.edit().putString("fcmToken", "t2").apply();
        AloFcmService.reportToken(app);
        await(() -> "t2".equals(prefs.getString("fcmTokenReported", "")));
        assertEquals(2, posts());
    }
}
