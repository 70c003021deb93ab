/*
 * Polls a server inbox on a repeating alarm and turns what it returns into incoming-call alerts,
 * missed-call notices and message notifications. schedule sets a single one-shot alarm; each
 * firing of onReceive sets the next one, then runs checkNow on a background thread once a phone
 * and pinHash are stored. checkNow POSTs a peek request, sorts the returned items by rowId and,
 * under one shared LOCK, sends call items to handleCallItem and content items to
 * postMessageNotification, then saves a lastRowId watermark. All state lives in the "alo_notify"
 * preferences as JSON string lists, and the push entry points noteCallLive, handleCallPush,
 * declineCall and takeDeclinedCalls read and write those same keys under the same lock.
 */
package com.prinelor.alo;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alarm-driven inbox poll that rings incoming calls and posts message notifications.
 */
public class NotifyReceiver extends BroadcastReceiver {

    /**
     * Endpoint is read from the "alo.api" system property, with a built-in fallback; both the peek
     * and the send requests POST JSON here.
     */
    private static final String API = System.getProperty("alo.api", "https://www.inbox-host.example/api/alo/inbox");
    /**
     * schedule and cancel must build PendingIntents with this same request code and target, or
     * cancel would not match the armed alarm.
     */
    private static final int REQ = 4242;
    /**
     * 60,000 ms, so one tick per minute.
     */
    private static final long INTERVAL_MS = 60_000L;
    /**
     * Package-visible so other classes can open the same preferences file that holds credentials,
     * the watermark and every seen-list.
     */
    static final String PREFS = "alo_notify";

    /**
     * 90,000 ms: a call-request younger than this rings, and an older one becomes a missed-call
     * notification.
     */
    private static final long CALL_FRESH_MS = 90_000L; // ring only fresh calls
    /**
     * Every list helper parses, edits and rewrites a whole JSON string, so two writers running at
     * once could drop each other's entries without this lock. Java monitors are reentrant, so
     * nested synchronized blocks on LOCK in the same thread do not deadlock.
     */
    private static final Object LOCK = new Object();

    /* ── (re)arm the next alarm tick ── */
    public static void schedule(Context c) {
        // The alarm is one-shot, not repeating; polling continues only because onReceive calls
        // schedule again. ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the
        // device.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(c, NotifyReceiver.class);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code, so calling
        // schedule again replaces the pending alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(c, REQ, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long first = SystemClock.elapsedRealtime() + INTERVAL_MS;
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, pi);
    }

    /**
     * Builds the same intent and request code as schedule so that AlarmManager matches and removes
     * that alarm.
     */
    public static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(c, NotifyReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(c, REQ, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
    }

    /**
     * Runs on each alarm tick.
     */
    @Override public void onReceive(Context context, Intent intent) {
        // Re-arming comes before the credential check, so the alarm chain keeps running while no
        // account is stored; returning first would stop all later ticks.
        schedule(context); // re-arm next tick first
        // AloService.start is called on every tick, whether or not credentials are present.
        AloService.start(context);
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String phone = p.getString("phone", "");
        String pinHash = p.getString("pinHash", "");
        // With no phone or pinHash there is nothing to poll; goAsync has not been called yet, so a
        // plain return is enough.
        if (phone == null || phone.isEmpty() || pinHash == null || pinHash.isEmpty()) return;

        // goAsync keeps the broadcast alive after onReceive returns, so the network call can run
        // on its own thread; finish sits in a finally so it is released even when checkNow throws.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try { checkNow(context); } finally { pr.finish(); }
        }).start();
    }

    /* ── seen-set helpers (JSON string list in prefs) ── */
    private static boolean idInSet(SharedPreferences sp, String key, String id) {
        if (id == null || id.isEmpty()) return false;
        try {
            JSONArray a = new JSONArray(sp.getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) if (id.equals(a.optString(i))) return true;
        } catch (Exception ignored) {}
        return false;
    }
    /**
     * Keeps a newest-first list of at most cap ids: id goes to index 0, then older non-empty ids
     * other than id are copied until the cap is reached. Example: stored ["b","a","c"], adding "a"
     * with cap 3 gives ["a","b","c"], and with cap 2 gives ["a","b"]. A null or empty id leaves
     * the list unchanged.
     */
    private static void addToSet(SharedPreferences sp, String key, String id, int cap) {
        if (id == null || id.isEmpty()) return;
        try {
            JSONArray a = new JSONArray(sp.getString(key, "[]"));
            JSONArray out = new JSONArray();
            out.put(id);
            for (int i = 0; i < a.length() && out.length() < cap; i++) {
                String v = a.optString(i);
                if (!id.equals(v) && !v.isEmpty()) out.put(v);
            }
            sp.edit().putString(key, out.toString()).apply();
        } catch (Exception ignored) {}
    }

    /* ── performed on the alarm tick: one peek → rings calls + notifies messages ── */
    public static void checkNow(Context ctx) {
        // Public, so it re-checks the credentials itself rather than relying on onReceive.
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String phone = p.getString("phone", "");
        String pinHash = p.getString("pinHash", "");
        if (phone == null || phone.isEmpty() || pinHash == null || pinHash.isEmpty()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("action", "peek");
            body.put("phone", phone);
            body.put("pinHash", pinHash);
            // Any network or parse failure from here on is swallowed by the outer catch, leaving
            // the watermark and sets unchanged, so the next tick retries.
            HttpURLConnection conn = (HttpURLConnection) new URL(API).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder sb = new StringBuilder();
            // HttpURLConnection.getInputStream throws for HTTP error statuses, so an error
            // response also ends the tick silently.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject resp = new JSONObject(sb.toString());
            // A missing or false "ok" stops here, before any state changes.
            if (!resp.optBoolean("ok")) return;
            // Server time is preferred for measuring call age, so device clock drift does not
            // matter; 0 means absent, and handleCallItem then falls back to the device clock.
            long serverNow = resp.optLong("now", 0);

            // Gather items from the `items` array, else from the single `latest` entry.
            List<JSONObject> items = new ArrayList<>();
            JSONArray arr = resp.optJSONArray("items");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) items.add(o); }
            } else if (resp.has("latest")) {
                // The single "latest" entry is rebuilt with only rowId, from, ts, type and kind.
                // It has no mid, nk, text, group or fromUser, so it is never deduplicated by mid,
                // and a text item shows the generic label.
                JSONObject l = resp.getJSONObject("latest");
                JSONObject o = new JSONObject();
                o.put("rowId", l.optLong("rowId", 0)); o.put("from", l.optString("from", ""));
                o.put("ts", l.optLong("ts", 0)); o.put("type", l.optString("type", ""));
                o.put("kind", l.optString("kind", ""));
                items.add(o);
            }
            if (items.isEmpty()) return;
            // Ascending rowId order posts older items first; items without a rowId sort as 0.
            Collections.sort(items, Comparator.comparingLong(a -> a.optLong("rowId", 0)));

            synchronized (LOCK) {
                // Call items are handled before the rowId check and rely on callSeenMids for
                // deduplication; a call item without a mid is handled only above the watermark.
                long lastRowId = p.getLong("lastRowId", 0); // highest row already processed
                // newLast takes the highest rowId of every item, including calls and declines, so
                // the saved watermark also moves past those.
                long newLast = lastRowId;
                for (JSONObject it : items) {
                    long rowId = it.optLong("rowId", 0);
                    if (rowId > newLast) newLast = rowId;
                    String type = it.optString("type", "");
                    // Call items always continue here, so they never reach the message path below.
                    if ("call-request".equals(type)) { if (rowId > lastRowId || !it.optString("mid", "").isEmpty()) handleCallItem(ctx, p, it, serverNow); continue; }
                    if ("call-decline".equals(type)) continue; // nothing to show
                    if (rowId <= lastRowId) continue;          // already processed
                    String nk = it.optString("nk", "");
                    // nk overrides type. Example: type "e2e" with nk "photo-jpg" gives kind
                    // "photo-jpg" and the body "📷 Photo".
                    String kind = nk.isEmpty() ? type : nk;
                    if (!isContentKind(kind, type)) continue;
                    String mid = it.optString("mid", "");
                    if (idInSet(p, "notifiedMids", mid)) continue; // msgId dedup
                    String from = it.optString("from", "");
                    String group = it.optString("group", "");
                    // Group id if present, else the sender's phone; the same key drives open-chat
                    // suppression and the notification id, so each conversation keeps a single
                    // notification that newer messages replace.
                    String convKey = group.isEmpty() ? from : group;
                    // Suppressed only when this conversation is the one stored in "openChat" and
                    // the app process is in the foreground. The mid is still recorded so a later
                    // peek or push does not notify it.
                    if (convKey.equals(p.getString("openChat", "")) && isAppForeground(ctx)) {
                        addToSet(p, "notifiedMids", mid, 120); continue; // already seen in open chat
                    }
                    String ident = displayIdentity(ctx, it.optString("fromUser", ""), from);
                    String msg = bodyForKind(kind, it);
                    String title = ident, text = msg;
                    // Example: ident "@user1", groupName "Team", msg "hi" gives title "Team" and
                    // text "@user1: hi"; an empty groupName falls back to the sender as title.
                    if (!group.isEmpty()) {
                        String gn = it.optString("groupName", "");
                        title = gn.isEmpty() ? ident : gn;
                        text = ident + ": " + msg;
                    }
                    // postMessageNotification checks and records the mid again, under the same
                    // reentrant lock.
                    postMessageNotification(ctx, mid, convKey, title, text);
                }
                // The watermark only moves forward and is written once, after the loop. If
                // something throws mid-loop it is not saved, and items with a mid are then held
                // back from re-notifying by notifiedMids.
                if (newLast > lastRowId) p.edit().putLong("lastRowId", newLast).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Accepts "text", the photo-, voice-, video- and doc- prefixes, or type "e2e" when kind is
     * empty or "e2e". Because kind falls back to type, an "e2e" item without nk arrives as kind
     * "e2e" and passes. Any other kind, for example "call-end", is skipped.
     */
    private static boolean isContentKind(String kind, String type) {
        return kind.equals("text") || kind.startsWith("photo-") || kind.startsWith("voice-") || kind.startsWith("video-") || kind.startsWith("doc-") || (type.equals("e2e") && (kind.isEmpty() || type.equals(kind)));
    }
    /**
     * Media kinds get fixed labels; "text" returns its text unless it is empty; everything else,
     * including e2e items, gets the generic label.
     */
    private static String bodyForKind(String kind, JSONObject it) {
        if (kind.startsWith("photo-")) return "📷 Photo";
        if (kind.startsWith("voice-")) return "🎤 Voice message";
        if (kind.startsWith("video-")) return "📹 Video";
        if (kind.startsWith("doc-")) return "📄 Document";
        if (kind.equals("text")) { String t = it.optString("text", ""); if (!t.isEmpty()) return t; }
        return "💬 Message";
    }

    /**
     * Username first, then phone, then "Someone" when both are empty.
     */
    private static String identityOf(String fromUser, String phone) {
        if (fromUser != null && !fromUser.isEmpty()) return "@" + fromUser;
        if (phone != null && !phone.isEmpty()) return "+" + phone;
        return "Someone";
    }

    /* Best on-device display name for a sender, by matching their phone number against the
       phone's own address book (READ_CONTACTS). Returns "" if not permitted, not saved, or
       unmatched, so callers fall back to the identityOf() display. */
    static String bookNameFor(Context ctx, String fromPhone) {
        if (fromPhone == null || fromPhone.isEmpty()) return "";
        try {
            if (ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return "";
            // Non-digits are stripped, so "+12 345-67" becomes "1234567", and the lookup tries
            // "+1234567" and then "1234567".
            String digits = fromPhone.replaceAll("\\D", "");
            if (digits.isEmpty()) return "";
            // Try E.164 first, then the bare digit string (covers whatever format the contact used).
            String[] forms = new String[] { "+" + digits, digits };
            for (String q : forms) {
                // Uri.encode is needed because "+" and other characters are not safe in a URI path
                // segment.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(q));
                // try-with-resources closes the cursor and accepts a null result; the first
                // non-blank name, trimmed, wins.
                try (Cursor cur = ctx.getContentResolver().query(uri,
                        new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
                    if (cur != null && cur.moveToFirst()) {
                        String n = cur.getString(0);
                        if (n != null && !n.trim().isEmpty()) return n.trim();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /* Display identity for a sender binding: address-book name if matched, else @username, else phone. */
    private static String displayIdentity(Context ctx, String fromUser, String fromPhone) {
        // Each call does up to two contact queries.
        String book = bookNameFor(ctx, fromPhone);
        if (!book.isEmpty()) return book;
        return identityOf(fromUser, fromPhone);
    }
    /**
     * Looks for the process named after the package; only IMPORTANCE_FOREGROUND counts, and no
     * match or any error means false.
     */
    private static boolean isAppForeground(Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            java.util.List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
            if (ps == null) return false;
            for (ActivityManager.RunningAppProcessInfo pi : ps)
                if (pi.processName != null && pi.processName.equals(c.getPackageName()))
                    return pi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception ignored) {}
        return false;
    }

    /* ── inbound call ── */
    private static void handleCallItem(Context ctx, SharedPreferences p, JSONObject it, long serverNow) {
        // The mid goes into callSeenMids before any suppression check, so a call dropped below,
        // whether answered, near, live or stale, is never reconsidered and a missed-call notice
        // posts once per mid. An empty mid passes dedup every time, but peek then only passes it
        // while above the watermark.
        String mid = it.optString("mid", "");
        if (idInSet(p, "callSeenMids", mid)) return;   // already acted on this call
        addToSet(p, "callSeenMids", mid, 30);
        // Example: serverNow 1,000,000 and ts 950,000 give age 50,000, which rings; ts 900,000
        // gives 100,000, which becomes a missed call. A negative age from clock skew is clamped to
        // 0 and rings.
        long ts = it.optLong("ts", 0), age = 0;
        if (ts > 0 && serverNow > 0) age = serverNow - ts;
        else if (ts > 0) age = System.currentTimeMillis() - ts;
        if (age < 0) age = 0;
        String from = it.optString("from", ""), group = it.optString("group", ""), groupName = it.optString("groupName", "");
        String ident = displayIdentity(ctx, it.optString("fromUser", ""), from);
        if (idInSet(p, "answeredMids", mid)) return;   // I already answered this call
        // Suppression keys off the call's own sender + time.
        if (isNearAnsweredCall(p, from, ts)) return;    // close in time to a call I answered with this peer
        // A second ringing must never stack onto a live call — drop it instead of an overlay/notification.
        if (hasOpenLiveCall(p, from)) return;                      // already in a call to this peer
        // A missing ts (0 or less) counts as fresh. If showIncomingCall throws, the mid is already
        // marked seen, so this path does not retry it.
        if (ts <= 0 || age < CALL_FRESH_MS) {
            try { showIncomingCall(ctx, it.optString("kind", ""), from, it.optString("fromUser", ""), group, groupName, mid); } catch (Exception ignored) {}
        } else {
            // Stale call: never ring/overlay; post a Missed call notification instead.
            String t = groupName.isEmpty() ? ident : groupName;
            // Keyed on group when present, else the sender, so repeated missed calls in one
            // conversation replace a single notice.
            postBasicNotification(ctx, missedNotifId(!group.isEmpty() ? group : from), t, "Missed call");
        }
    }

    /* Tracks my answer/end of a call PER PEER so a later peek of one of those calls never
       re-rings. live=true marks this peer's call answered (closing any earlier open entry for
       the peer); live=false closes the matching open entry, leaving other peers untouched. */
    public static void noteCallLive(Context ctx, String from, boolean live, String mid) {
        // Log entries are {from, fromTs, to} in device time, with to=0 meaning open.
        if (from == null || from.isEmpty()) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (LOCK) {
            try {
                // answeredMids is capped at the 50 newest and is checked by both handleCallItem
                // and handleCallPush.
                if (live && mid != null && !mid.isEmpty()) addToSet(p, "answeredMids", mid, 50);
                JSONArray log = new JSONArray(p.getString("answeredCalls", "[]"));
                long now = System.currentTimeMillis();
                if (live) {
                    // Close any earlier open entry for THIS peer, then start a fresh open entry.
                    for (int i = 0; i < log.length(); i++) {
                        JSONObject e = log.optJSONObject(i);
                        if (e != null && from.equals(e.optString("from", "")) && e.optLong("to", 0) == 0)
                            e.put("to", now);
                    }
                    // The new open entry is appended at the end; the loop that follows trims the
                    // log to its 20 newest entries by removing from the front.
                    JSONObject entry = new JSONObject();
                    entry.put("from", from);
                    entry.put("fromTs", now);
                    entry.put("to", 0);
                    log.put(entry);
                    while (log.length() > 20) log.remove(0);
                } else {
                    // Close only this peer's open entry, whatever the others are doing.
                    for (int i = 0; i < log.length(); i++) {
                        JSONObject e = log.optJSONObject(i);
                        if (e != null && from.equals(e.optString("from", "")) && e.optLong("to", 0) == 0)
                            e.put("to", now);
                    }
                }
                // Writes the whole log back; this stays inside LOCK because it is a
                // read-modify-write.
                p.edit().putString("answeredCalls", log.toString()).apply();
            } catch (Exception ignored) {}
            // A call just got answered: clear the ring overlay, ringer and this peer's call
            // notification. Only on the answered edge (live=true).
            if (live) {
                // Each cleanup step has its own try so one failure does not skip the rest. The
                // cancel uses the id derived from the sender's phone, which is the id
                // showIncomingCall uses for one-to-one calls.
                try { CallOverlay.dismiss(ctx); } catch (Exception ignored) {}
                try { CallRinger.stop(); } catch (Exception ignored) {}
                try {
                    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(callNotifId(from)); // only this answered peer's entry
                } catch (Exception ignored) {}
            }
        }
    }
    /**
     * Open means to=0. Closed entries do not block ringing here, though isNearAnsweredCall still
     * uses them.
     */
    private static boolean hasOpenLiveCall(SharedPreferences p, String from) {
        // Live-connection guard: a second ringing must never hijack a call I'm in with THIS peer.
        if (from == null || from.isEmpty()) return false;
        // An entry stays open until noteCallLive closes it, with live=false or a new live=true for
        // the same peer; until then, every ring from that peer is dropped.
        try {
            JSONArray log = new JSONArray(p.getString("answeredCalls", "[]"));
            for (int i = 0; i < log.length(); i++) {
                JSONObject e = log.optJSONObject(i);
                if (e != null && from.equals(e.optString("from", "")) && e.optLong("to", 0) == 0) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
    private static boolean isNearAnsweredCall(SharedPreferences p, String from, long callTs) {
        // Drops a call only when it is THIS peer's call and callTs falls within the window
        // around the start of a call I answered with that peer.
        if (from == null || from.isEmpty() || callTs <= 0) return false;
        try {
            JSONArray log = new JSONArray(p.getString("answeredCalls", "[]"));
            // Open and closed entries are both checked. Example: fromTs 1,000,000 gives the window
            // 760,000 to 1,060,000, so a call at 800,000 is dropped and one at 1,070,000 rings.
            for (int i = 0; i < log.length(); i++) {
                JSONObject e = log.optJSONObject(i);
                if (e == null || !from.equals(e.optString("from", ""))) continue;
                long fromTs = e.optLong("fromTs", 0);
                // Window: from 4 minutes before to 1 minute after my answered call's start.
                if (callTs >= fromTs - 240_000 && callTs <= fromTs + 60_000) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /* PUSH entry points */
    public static void handleCallPush(Context ctx, String mid, String kind, String from, String fromUser, String group, String groupName) {
        // Same credential gate as the peek path: nothing rings without a stored account.
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String phone = p.getString("phone", "");
        String pinHash = p.getString("pinHash", "");
        if (phone == null || phone.isEmpty() || pinHash == null || pinHash.isEmpty()) return;
        // Dedup + live-connection guard, like the peek path: never re-ring a call already
        // answered or while a call with THIS peer is live.
        synchronized (LOCK) {
            // Only the dedup checks hold the lock; showIncomingCall runs outside it and briefly
            // takes it again.
            if (idInSet(p, "callSeenMids", mid)) return;   // already shown this call
            // Answered or live calls are marked seen without ringing, so a later peek of the same
            // mid will not ring either. An empty mid is never found and never recorded.
            if (idInSet(p, "answeredMids", mid) || hasOpenLiveCall(p, from)) {
                addToSet(p, "callSeenMids", mid, 30); return;
            }
        }
        try { showIncomingCall(ctx, kind, from, fromUser, group, groupName, mid); } catch (Exception ignored) { return; }
        // Mark the call as actioned ONLY AFTER showIncomingCall succeeds — if it throws, this mid is
        // NOT added, so the periodic peek can still re-try ringing.
        synchronized (LOCK) { addToSet(p, "callSeenMids", mid, 30); }
    }

    /* Declines an incoming call: records it in "declinedCalls", stops the ring and sends a
       call-decline message back to the caller. */
    public static void declineCall(Context ctx, String from, String kind, String callId) {
        // The local record and the cleanup run even when no credentials are stored; only the
        // network send needs them.
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (callId != null && !callId.isEmpty()) {
            synchronized (LOCK) {
                try {
                    JSONArray pending = new JSONArray(p.getString("declinedCalls", "[]"));
                    boolean seen = false;
                    for (int i = 0; i < pending.length(); i++) {
                        // Skips a callId already pending in the list, so a double decline stores
                        // one entry.
                        if (callId.equals(pending.optJSONObject(i) != null ? pending.optJSONObject(i).optString("id", "") : "")) { seen = true; break; }
                    }
                    if (!seen) {
                        JSONObject e = new JSONObject();
                        // A missing kind defaults to "voice", and ts is device time.
                        e.put("id", callId); e.put("from", from); e.put("kind", kind == null || kind.isEmpty() ? "voice" : kind); e.put("ts", System.currentTimeMillis());
                        pending.put(e);
                        while (pending.length() > 20) pending.remove(0);
                        // The list keeps the 20 newest entries until takeDeclinedCalls drains it.
                        p.edit().putString("declinedCalls", pending.toString()).apply();
                    }
                } catch (Exception ignored) {}
            }
        }
        // Stop ringing/vibrating and clear this caller's call notification.
        CallRinger.stop();
        // Cancels the id derived from the caller's phone.
        try { NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); if (nm != null) nm.cancel(callNotifId(from)); } catch (Exception ignored) {}
        // Also stop any active vibration.
        try { Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE); if (v != null) v.cancel(); } catch (Exception ignored) {}

        String phone = p.getString("phone", "");
        String pinHash = p.getString("pinHash", "");
        // The decline message is sent only with credentials and a known caller.
        if (phone == null || phone.isEmpty() || pinHash == null || pinHash.isEmpty() || from == null || from.isEmpty()) return;
        // Network I/O runs on a new thread; a failed send is dropped with no retry.
        new Thread(() -> {
            try {
                JSONObject inner = new JSONObject();
                // A null callId is sent as "".
                inner.put("type", "call-decline"); inner.put("callId", callId == null ? "" : callId); inner.put("kind", kind == null || kind.isEmpty() ? "voice" : kind); inner.put("ts", System.currentTimeMillis());
                JSONObject o = new JSONObject(); o.put("action", "send"); o.put("phone", phone); o.put("pinHash", pinHash); o.put("to", from); o.put("payload", inner);
                postApi(o);
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Returns the stored JSON array string and clears it in one locked step, so each entry is
     * handed out once; "" means nothing was pending.
     */
    public static String takeDeclinedCalls(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (LOCK) {
            String v = p.getString("declinedCalls", "[]");
            if (v == null || v.equals("[]")) return "";
            p.edit().remove("declinedCalls").apply();
            return v;
        }
    }

    /**
     * Same request setup as the peek. The response is read and discarded, and an HTTP error status
     * throws to the caller through getInputStream.
     */
    private static void postApi(JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(API).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            while (br.readLine() != null) { }
        }
    }

    /**
     * If the live-call check itself throws, the error is swallowed and ringing goes ahead.
     */
    public static void showIncomingCall(Context ctx, String kind, String from, String fromUser, String group, String groupName, String mid) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Never ring while a call with this peer is live.
            synchronized (LOCK) {
                if (hasOpenLiveCall(sp, from)) return;
            }
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // The ringing channel uses the default ringtone and vibration. The silent "_ui" channel
        // below is chosen whenever CallOverlay.canShow returns true.
        NotificationChannel ch = new NotificationChannel("alo_calls3","Classic Chat calls",NotificationManager.IMPORTANCE_HIGH);
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        // No delay, then three 600 ms pulses with 300 ms gaps.
        ch.setVibrationPattern(new long[]{0,600,300,600,300,600});
        ch.setSound(Settings.System.DEFAULT_RINGTONE_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nm.createNotificationChannel(ch);
        NotificationChannel ui = new NotificationChannel("alo_calls3_ui","Classic Chat call screen",NotificationManager.IMPORTANCE_HIGH);
        ui.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC); ui.setSound(null,null); ui.enableVibration(false); nm.createNotificationChannel(ui);
        String chan = CallOverlay.canShow(ctx) ? "alo_calls3_ui" : "alo_calls3";

        String ident = displayIdentity(ctx, fromUser, from);
        boolean isGroup = (group != null && !group.isEmpty());
        // Example: a group video call from "@user1" gives the body "@user1 started a video call";
        // a one-to-one voice call gives "Incoming call". Any kind other than "video" counts as
        // voice.
        String title = isGroup && groupName != null && !groupName.isEmpty() ? groupName : ident;
        String body = isGroup ? (ident + ("video".equals(kind) ? " started a video call" : " started a voice call")) : ("video".equals(kind) ? "Incoming video call" : "Incoming call");

        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("popup", "call");
        // Request code 79 differs from the 77 used for message notifications. Intent matching
        // ignores extras, so a shared code with FLAG_UPDATE_CURRENT would let either notification
        // overwrite the other's "popup" extra.
        PendingIntent pi = PendingIntent.getActivity(ctx, 79, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        android.app.Notification.Builder b = new android.app.Notification.Builder(ctx, chan)
            .setSmallIcon(ctx.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new android.app.Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(android.app.Notification.PRIORITY_HIGH)
            .setCategory(android.app.Notification.CATEGORY_CALL)
            .setFullScreenIntent(pi, true)
            .setVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        // Group calls are keyed by group id and one-to-one calls by the sender, matching the
        // cancel in noteCallLive for one-to-one calls.
        nm.notify(callNotifId(isGroup ? group : from), b.build());

        // CallOverlay.show is called whichever channel was chosen.
        CallOverlay.show(ctx, from, kind, mid, group, ident);

        // Also launches MainActivity directly; any exception is swallowed, because the
        // notification and overlay are already posted.
        try { Intent direct = new Intent(ctx, MainActivity.class); direct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); direct.putExtra("popup","call"); ctx.startActivity(direct); } catch (Exception ignored) {}
    }

    /**
     * An empty title or body posts nothing and leaves the mid unrecorded. An empty mid skips dedup
     * and always posts.
     */
    public static void postMessageNotification(Context ctx, String mid, String convKey, String title, String body) {
        if (title == null || title.isEmpty() || body == null || body.isEmpty()) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (LOCK) {
            if (mid != null && !mid.isEmpty()) {
                if (idInSet(p, "notifiedMids", mid)) return;
                addToSet(p, "notifiedMids", mid, 120);
            }
        }
        postBasicNotification(ctx, msgNotifId(convKey), title, body);
    }

    /**
     * Shared by message and missed-call notices. The caller's id picks the slot, so the same id
     * replaces the earlier notice.
     */
    private static void postBasicNotification(Context ctx, int id, String titleText, String bodyText) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel("alo_incoming","Classic Chat messages", NotificationManager.IMPORTANCE_HIGH);
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0,250,150,250});
        nm.createNotificationChannel(ch);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 77, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification.Builder b = new android.app.Notification.Builder(ctx, "alo_incoming")
            .setSmallIcon(ctx.getApplicationInfo().icon)
            .setContentTitle(titleText)
            .setContentText(bodyText)
            .setStyle(new android.app.Notification.BigTextStyle().bigText(bodyText))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(android.app.Notification.PRIORITY_HIGH)
            .setCategory(android.app.Notification.CATEGORY_MESSAGE)
            .setVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        nm.notify(id, b.build());
    }
    /**
     * The mask gives a non-negative offset of 0 to 262,143, below the gap to the next base, so the
     * message, call and missed-call ids never overlap. The same key always maps to the same id, so
     * a new notification replaces the previous one for that conversation.
     */
    private static int msgNotifId(String key) { String k = key == null ? "" : key; return 100000 + (k.hashCode() & 0x3ffff); }
    /**
     * Call ids fall in 400,000 to 662,143, message ids in 100,000 to 362,143, and missed-call ids
     * in 700,000 to 962,143. Example: a key whose hashCode is -1 masks to 262,143, giving call id
     * 662,143.
     */
    private static int callNotifId(String key) { String k = key == null ? "" : key; return 400000 + (k.hashCode() & 0x3ffff); }
    private static int missedNotifId(String key) { String k = key == null ? "" : key; return 700000 + (k.hashCode() & 0x3ffff); }

}
