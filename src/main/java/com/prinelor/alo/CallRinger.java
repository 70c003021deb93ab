/*
 * Holds one MediaPlayer in a static field and uses it to loop the default ringtone. start and stop
 * are synchronized on the class so they never race over it. start posts a main-thread timer that
 * calls stop after 45 seconds, and stop cancels that timer before releasing the player.
 */
package com.prinelor.alo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** Plays the looping system ringtone for an incoming call. Stops on stop() or after a 45s
 *  safety timeout. */
public class CallRinger {

    private static MediaPlayer mp;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable AUTO_STOP = () -> stop();

    public static synchronized void start(Context ctx) {
        stopLocked();                                 // never double-ring
        MediaPlayer p = null;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // With no default ringtone set, nothing plays and no timer is posted.
            if (uri == null) return;
            p = new MediaPlayer();
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            p.setDataSource(ctx.getApplicationContext(), uri);
            p.setLooping(true);
            p.prepare();
            p.start();
            // mp is assigned only after playback starts, so a failure anywhere above leaves no
            // player recorded; the catch releases the one it made.
            mp = p;
            // Removing before posting keeps only one pending timeout, restarted at 45 s for each
            // new ring.
            MAIN.removeCallbacks(AUTO_STOP);
            MAIN.postDelayed(AUTO_STOP, 45000);       // safety: never ring forever
        } catch (Exception e) { if (p != null) p.release(); }
    }

    public static synchronized void stop() {
        MAIN.removeCallbacks(AUTO_STOP);
        stopLocked();
    }

    /**
     * Callers must hold the class lock, as both synchronized methods do.
     */
    private static void stopLocked() {
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
    }
}
