package com.prinelor.alo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import chatserver.ChatServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** Runs each test against one ChatServer on 127.0.0.1, with a phone of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AloTestBase {
    private static final AtomicInteger PHONES = new AtomicInteger(1000);
    static ChatServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences(NotifyReceiver.PREFS, Context.MODE_PRIVATE);
    final String phone = newPhone();
    final List<MediaPlayer> players = new ArrayList<>();

    @BeforeClass public static void startServer() throws Exception {
        // NotifyReceiver and AloFcmService read "alo.api" once, when their class loads.
        if (server == null) {
            server = new ChatServer(0);
            System.setProperty("alo.api", server.url());
        }
    }

    @Before public void deviceHasARingtone() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    static String newPhone() { return "4420" + PHONES.incrementAndGet(); }

    void signIn() { prefs.edit().putString("phone", phone).putString("pinHash", "pin-" + phone).apply(); }

    /** Sends a payload from one phone to another through the server. */
    static void send(String from, String to, JSONObject payload) throws JSONException {
        server.handle(new JSONObject().put("action", "send").put("phone", from).put("pinHash", "pin-" + from)
                .put("to", to).put("payload", payload));
    }

    static JSONObject peek(String who) throws JSONException {
        return server.handle(new JSONObject().put("action", "peek").put("phone", who).put("pinHash", "pin-" + who));
    }

    static JSONObject call(String callId) throws JSONException {
        return new JSONObject().put("type", "call-request").put("kind", "voice").put("callId", callId);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }
    static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    boolean ringing() {
        for (MediaPlayer p : players) if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    void cancelAll() { ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); }

    /** The call card in view, or null. */
    ViewGroup card() {
        idleMain();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews().isEmpty() ? null : (ViewGroup) wm.getViews().get(0);
    }

    String cardName() {
        ViewGroup card = card();
        return card == null ? null : ((TextView) card.getChildAt(1)).getText().toString();
    }

    static void idleMain() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for work on other threads, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idleMain();
            Thread.sleep(50);
        }
        idleMain();
        assertTrue("timed out", done.getAsBoolean());
    }
}
