/*
 * Runs as a foreground service that keeps a persistent notification up and calls
 * NotifyReceiver.checkNow every 3 seconds on its own background thread. It switches into a call
 * mode while a call is live. setCallState and setCallWho store the call state in static volatile
 * fields and deliver it as an ACTION_CALL_STATE intent, which onStartCommand passes to
 * applyCallMode. Call mode adds the microphone and camera foreground-service types where those
 * permissions are granted. It also swaps to the call notification and holds CPU and Wi-Fi locks
 * until the call ends or the service is destroyed.
 */
package com.prinelor.alo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

public class AloService extends Service {

    private static final String ACTION_CALL_STATE = "com.prinelor.alo.CALL_STATE";

    /**
     * Delay in milliseconds between the end of one poll and the start of the next.
     */
    private static final long POLL_MS = 3000;
    /**
     * Every startForeground call uses this one id, so switching between idle and call mode
     * replaces the same notification instead of adding a second.
     */
    private static final int FG_ID = 9001;

    private Handler handler;
    private boolean running = false;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    // during-call state (drives the call notification + which foreground-service types we hold).
    private static volatile boolean instanceRunning = false;
    private static volatile boolean callActive = false;
    private static volatile boolean callVideo = false;
    private static volatile String callWho = "";

    public static void start(Context ctx) {
        try { ctx.startForegroundService(new Intent(ctx, AloService.class)); } catch (Exception ignored) {}
    }
    public static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, AloService.class)); } catch (Exception ignored) {}
    }

    /** Called as a call starts / ends (video / voice). Promotes or demotes the
     *  service to the microphone + camera foreground-service types + wake lock + Wi-Fi lock. */
    public static void setCallState(Context ctx, boolean active, boolean video) {
        callActive = active; callVideo = video;
        if (!active) callWho = "";                       // clear who when the call ends
        // Ending a call while no instance exists returns here, so a call ending never starts the
        // service just to make it idle. A call starting does start it, and onCreate then
        // onStartCommand apply call mode.
        if (!active && !instanceRunning) return;         // no call, no running service — nothing to do
        try {
            Intent i = new Intent(ctx, AloService.class)
                    .setAction(ACTION_CALL_STATE)
                    .putExtra("active", active)
                    .putExtra("video", video);
            ctx.startForegroundService(i);
        } catch (Exception ignored) {}
    }

    /** Names who the current call is with. Updates the live call notification in place. */
    public static void setCallWho(Context ctx, String who) {
        callWho = who == null ? "" : who;
        // With no live call only the name is stored; it shows up when the next ACTION_CALL_STATE
        // intent rebuilds the call notification.
        if (callActive && instanceRunning) {             // a call is already live — refresh its notification
            try {
                Intent i = new Intent(ctx, AloService.class).setAction(ACTION_CALL_STATE)
                        .putExtra("active", true).putExtra("video", callVideo);
                ctx.startForegroundService(i);
            } catch (Exception ignored) {}
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        instanceRunning = true;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel("alo_fg", "Classic Chat connection",
                    NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);

            NotificationChannel callCh = new NotificationChannel("alo_call", "Classic Chat call",
                    NotificationManager.IMPORTANCE_LOW);   // quiet while the call is live
            callCh.setShowBadge(false);
            nm.createNotificationChannel(callCh);
        }
        try {
            // The typed startForeground overload is tried first; if it throws, the untyped
            // overload still puts the service in the foreground.
            startForeground(FG_ID, buildNotification(false), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception e) {
            startForeground(FG_ID, buildNotification(false));
        }

        // Both paths end in reportToken, which skips a token the server has already accepted.
        AloFcmService.fetchAndReport(this);   // ensure an FCM token is fetched + reported to the server
        AloFcmService.reportToken(this);

        // Polling runs on its own HandlerThread so checkNow never blocks the main thread. The
        // runnable reposts itself after each check and stops once onDestroy clears running.
        HandlerThread t = new HandlerThread("alo-poll");
        t.start();
        handler = new Handler(t.getLooper());
        running = true;
        Runnable poll = new Runnable() {
            @Override public void run() {
                if (!running) return;
                NotifyReceiver.checkNow(AloService.this);
                handler.postDelayed(this, POLL_MS);
            }
        };
        handler.post(poll);

        if (callActive) applyCallMode(true, callVideo);   // re-apply call mode if service restarted mid-call
    }

    /** The user-facing ongoing notification. Idle: kept silent + minimal. On a call: names who
     *  the call is with (callWho) so they can see / return to the call. */
    private Notification buildNotification(boolean inCall) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code of 78 with FLAG_UPDATE_CURRENT means every rebuild reuses one
        // PendingIntent to MainActivity instead of creating new ones.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 78, open, piFlags);

        // Calls use the low-importance "alo_call" channel and idle uses the minimum-importance
        // "alo_fg" channel; onCreate creates both before any notification is built.
        Notification.Builder b = new Notification.Builder(this, inCall ? "alo_call" : "alo_fg");
        b.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(inCall
                        ? (callWho.isEmpty() ? "📞 Classic Chat call in progress" : "📞 " + callWho)  // who it's with
                        : "Classic Chat")
                .setContentIntent(pi)
                .setOngoing(true);
        if (inCall) b.setContentText(callWho.isEmpty() ? "Tap to return to your call" : "Call in progress — tap to return to your call");
        return b.build();
    }

    /** Promote (call) or demote (idle) to/from the microphone + camera foreground-service types,
     *  and (de)acquire the CPU wake lock + Wi-Fi lock so the call survives the phone sleeping. */
    private void applyCallMode(boolean inCall, boolean video) {
        if (inCall) {
            acquireLocks();
            // The type is a bitmask built up from DATA_SYNC. A video call with both permissions
            // granted gets DATA_SYNC | MICROPHONE | CAMERA, while a voice call without the audio
            // permission keeps DATA_SYNC alone.
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (video
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            try {
                startForeground(FG_ID, buildNotification(true), type);
            } catch (Exception e) {
                // a type isn't permitted right now — fall back to the bare type
                try { startForeground(FG_ID, buildNotification(true), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); } catch (Exception ignored) {}
            }
        } else {
            releaseLocks();
            // Restarting the foreground with the idle notification and DATA_SYNC alone drops the
            // microphone and camera types and the call title.
            try { startForeground(FG_ID, buildNotification(false), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); } catch (Exception ignored) {}
        }
    }

    /** CPU wake lock (keeps the CPU + network alive through screen-off / Doze) + Wi-Fi lock
     *  (keeps the radio from sleeping during the call). Acquired when a call goes live. */
    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A lock that is already held is kept as is, so repeated call-state intents during one
            // call do not stack further acquisitions.
            if (pm != null && (wakeLock == null || !wakeLock.isHeld())) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alo:call");
                // Because it is not reference-counted, the single release in releaseLocks frees it
                // however many times acquire ran.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(4 * 60 * 60 * 1000L); // safety cap: 4h (released on call end anyway)
            }
        } catch (Exception ignored) {}
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && (wifiLock == null || !wifiLock.isHeld())) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "alo:call");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    private void releaseLocks() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        // Nulling the fields makes the next acquireLocks create fresh locks.
        wakeLock = null;
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) {}
        wifiLock = null;
    }

    // START_STICKY: the system restarts the service if it gets killed.
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Only ACTION_CALL_STATE changes the mode; the plain start intent and the null intent of a
        // sticky restart leave it as it is.
        if (intent != null && ACTION_CALL_STATE.equals(intent.getAction())) {
            callActive = intent.getBooleanExtra("active", false);
            callVideo = intent.getBooleanExtra("video", false);
            applyCallMode(callActive, callVideo);
        }
        return START_STICKY;
    }

    // the user swiped the task away — schedule the background check before we go.
    @Override public void onTaskRemoved(Intent rootIntent) {
        NotifyReceiver.schedule(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Clearing running ends the poll loop at its next tick, quitting its looper lets its
        // thread end, and instanceRunning false makes setCallState skip idle updates from now on.
        running = false;
        instanceRunning = false;
        if (handler != null) handler.getLooper().quitSafely();   // let the poll thread end
        releaseLocks();   // never leak the CPU/Wi-Fi wake locks
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
