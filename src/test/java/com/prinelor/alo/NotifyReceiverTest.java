package com.prinelor.alo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

public class NotifyReceiverTest extends AloTestBase {

    /** The address book, answering PhoneLookup by number. */
    public static class AddressBook extends ContentProvider {
        static final Map<String, String> NAMES = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            String name = NAMES.get(uri.getLastPathSegment());
            if (name != null) c.addRow(new Object[] { name });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After public void serverClockBack() { server.clock = Clock.systemUTC(); }

    private Map<String, String> shown() {
        Map<String, String> m = new HashMap<>();
        for (Notification n : notifications()) m.put(title(n), text(n));
        return m;
    }

    private static JSONObject text(String t) throws Exception { return new JSONObject().put("type", "text").put("text", t); }

    @Test public void alarmTickRearmsStartsTheServiceAndPolls() throws Exception {
        signIn();
        send(newPhone(), phone, text("tick"));
        app.sendBroadcast(new Intent(app, NotifyReceiver.class));
        await(() -> notifications().size() == 1);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(AloService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void pollNotifiesEachKindOfMessage() throws Exception {
        signIn();
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Map<String, String> want = new HashMap<>();
        String[][] kinds = { { "text", "", "hello", "hello" }, { "file", "photo-jpg", "", "📷 Photo" },
                { "file", "voice-ogg", "", "🎤 Voice message" }, { "file", "video-mp4", "", "📹 Video" },
                { "file", "doc-pdf", "", "📄 Document" }, { "e2e", "", "", "💬 Message" }, { "receipt", "", "", null } };
        for (String[] k : kinds) {
            String from = newPhone();
            send(from, phone, new JSONObject().put("type", k[0]).put("nk", k[1]).put("text", k[2]));
            if (k[3] != null) want.put("+" + from, k[3]);
        }
        String member = newPhone(), friend = newPhone();
        send(member, phone, text("hi all").put("group", "grp-" + phone).put("groupName", "Friends"));
        want.put("Friends", "+" + member + ": hi all");
        AddressBook.NAMES.put("+" + friend, "Bob");
        send(friend, phone, text("hey"));
        want.put("Bob", "hey");

        NotifyReceiver.checkNow(app);
        assertEquals(want, shown());
    }

    @Test public void watermarkAndNotifiedMidsEachStopARepeat() throws Exception {
        signIn();
        send(newPhone(), phone, text("once"));
        NotifyReceiver.checkNow(app);
        assertEquals(1, notifications().size());
        long watermark = prefs.getLong("lastRowId", 0);
        assertTrue(watermark > 0);
        cancelAll();
        prefs.edit().putLong("lastRowId", 0).apply();        // notifiedMids alone
        NotifyReceiver.checkNow(app);
        assertEquals(watermark, prefs.getLong("lastRowId", 0));
        prefs.edit().remove("notifiedMids").apply();        // the watermark alone
        NotifyReceiver.checkNow(app);
        assertTrue(notifications().isEmpty());
        prefs.edit().putLong("lastRowId", 0).apply();        // neither
        NotifyReceiver.checkNow(app);
        assertEquals(1, notifications().size());
    }

    private void appIs(int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        p.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    @Test public void anOpenChatIsNotNotifiedWhileTheAppIsInFront() throws Exception {
        signIn();
        String peer = newPhone(), member = newPhone(), group = "grp-" + phone;
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        send(peer, phone, text("seen"));
        prefs.edit().putString("openChat", peer).apply();
        NotifyReceiver.checkNow(app);
        send(member, phone, text("seen too").put("group", group));
        prefs.edit().putString("openChat", group).apply();
        NotifyReceiver.checkNow(app);
        assertTrue(notifications().isEmpty());

        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        send(member, phone, text("in the background").put("group", group));
        NotifyReceiver.checkNow(app);
        assertEquals(Collections.singletonMap("+" + member, "+" + member + ": in the background"), shown());
    }

    @Test public void aFreshCallFromThePollRings() throws Exception {
        signIn();
        ShadowSettings.setCanDrawOverlays(true);
        String caller = newPhone();
        send(caller, phone, call("c-" + caller));
        NotifyReceiver.checkNow(app);
        Notification n = notifications().get(0);
        assertEquals("alo_calls3_ui", n.getChannelId());
        assertEquals("+" + caller, title(n));
        assertEquals("Incoming call", text(n));
        assertEquals("+" + caller, cardName());
        assertTrue(ringing());

        String other = newPhone();                           // a call row without a mid rings once
        send(other, phone, call("c-" + other));
        JSONArray inbox = peek(phone).getJSONArray("items");
        inbox.getJSONObject(inbox.length() - 1).remove("mid");
        cancelAll();
        NotifyReceiver.checkNow(app);
        assertEquals("+" + other, title(notifications().get(0)));
        cancelAll();
        NotifyReceiver.checkNow(app);
        assertTrue(notifications().isEmpty());
    }

    @Test public void onlyACallYoungerThan90sByTheServersClockRings() throws Exception {
        signIn();
        String late = newPhone(), fresh = newPhone();
        long t = System.currentTimeMillis() - 3_600_000;    // the server's clock is an hour behind
        server.clock = Clock.fixed(Instant.ofEpochMilli(t), Clock.systemUTC().getZone());
        send(late, phone, call("c-" + late));
        server.clock = Clock.offset(server.clock, Duration.ofMillis(1));
        send(fresh, phone, call("c-" + fresh));
        server.clock = Clock.offset(server.clock, Duration.ofMillis(89_999));
        NotifyReceiver.checkNow(app);
        Map<String, String> want = new HashMap<>();
        want.put("+" + late, "Missed call");
        want.put("+" + fresh, "Incoming call");
        assertEquals(want, shown());
    }

    @Test public void answeredAndLiveCallsStaySilent() throws Exception {
        signIn();
        String ended = newPhone(), live = newPhone(), recent = newPhone();
        NotifyReceiver.noteCallLive(app, ended, true, "m-" + ended);
        NotifyReceiver.noteCallLive(app, ended, false, "m-" + ended);
        NotifyReceiver.noteCallLive(app, live, true, "m-" + live);
        NotifyReceiver.noteCallLive(app, recent, true, "m-" + recent);
        NotifyReceiver.noteCallLive(app, recent, false, "m-" + recent);
        send(recent, phone, call("c2-" + recent));           // within a minute of the answered call
        NotifyReceiver.checkNow(app);
        assertTrue(notifications().isEmpty());

        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(5));   // past the answered-call window
        send(ended, phone, call("m-" + ended));              // the answered call itself
        send(live, phone, call("c2-" + live));               // a peer whose call is live
        send(ended, phone, call("c2-" + ended));
        NotifyReceiver.checkNow(app);
        assertEquals(Collections.singletonMap("+" + ended, "Incoming call"), shown());
    }

    @Test public void answeringClearsTheRingAndEndingClosesOnlyThatPeer() throws Exception {
        signIn();
        ShadowSettings.setCanDrawOverlays(true);
        String a = newPhone(), b = newPhone();
        NotifyReceiver.handleCallPush(app, "m1-" + a, "voice", a, "", "", "");
        assertEquals("+" + a, cardName());
        assertTrue(ringing());
        NotifyReceiver.noteCallLive(app, a, true, "m1-" + a);
        assertNull(cardName());
        assertFalse(ringing());
        assertTrue(notifications().isEmpty());

        NotifyReceiver.noteCallLive(app, b, true, "m1-" + b);
        NotifyReceiver.noteCallLive(app, a, false, "m1-" + a);
        NotifyReceiver.handleCallPush(app, "m2-" + b, "voice", b, "", "", "");
        assertNull(cardName());
        NotifyReceiver.handleCallPush(app, "m2-" + a, "voice", a, "", "", "");
        assertEquals("+" + a, cardName());
    }

    @Test public void declineIsRecordedOnceStopsTheRingAndTellsTheCaller() throws Exception {
        signIn();
        ShadowSettings.setCanDrawOverlays(true);
        String caller = newPhone();
        NotifyReceiver.showIncomingCall(app, "voice", caller, "", "", "", "c1");
        idleMain();
        assertTrue(ringing());
        NotifyReceiver.declineCall(app, caller, "voice", "c1");
        NotifyReceiver.declineCall(app, caller, "voice", "c1");
        assertFalse(ringing());
        assertTrue(notifications().isEmpty());
        await(() -> {
            try { return peek(caller).getJSONArray("items").length() == 2; } catch (Exception e) { return false; }
        });
        JSONObject sent = peek(caller).getJSONArray("items").getJSONObject(0);
        assertEquals("call-decline", sent.getString("type"));
        assertEquals("c1", sent.getString("callId"));
        assertEquals(phone, sent.getString("from"));

        JSONArray taken = new JSONArray(NotifyReceiver.takeDeclinedCalls(app));
        assertEquals(1, taken.length());
        assertEquals("c1", taken.getJSONObject(0).getString("id"));
        assertEquals(caller, taken.getJSONObject(0).getString("from"));
        assertEquals("", NotifyReceiver.takeDeclinedCalls(app));
    }
}
