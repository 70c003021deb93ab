/*
 * The start: runs the app in its host, Robolectric standing in for the Android device, against
 * the chat server stand-in. It starts ChatServer on 127.0.0.1 (-Dport, else a free one), points
 * "alo.api" at it, opens MainActivity, types -Dphone and -Dpin into its form and presses Sign in.
 * Then, for -Dseconds, it does the device's part that Robolectric leaves out: it creates AloService
 * from the intents the app sends, delivers the NotifyReceiver alarm when due, runs the main and
 * poll loopers with the clock, lets the app draw over other apps as a user would allow, gives the
 * device a ringtone, and prints each notification posted and the name on each call card shown.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import chatserver.ChatServer;

import com.prinelor.alo.AloService;
import com.prinelor.alo.MainActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static ChatServer server;

    @BeforeClass public static void startServer() throws Exception {
        // Before the app's classes load: they read "alo.api" once.
        server = new ChatServer(Integer.getInteger("port", 0));
        System.setProperty("alo.api", server.url());
        System.out.println("Chat server stand-in at " + server.url());
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(System.getProperty("phone", ""));
        ((EditText) form.getChildAt(1)).setText(System.getProperty("pin", ""));
        form.getChildAt(2).performClick();
        form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Screen: " + ((TextView) form.getChildAt(0)).getText());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Object> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        AloService service = null;
        int startId = 0;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (!AloService.class.getName().equals(i.getComponent().getClassName())) continue;
                if (service == null) service = Robolectric.buildService(AloService.class, i).create().get();
                service.onStartCommand(i, 0, ++startId);
            }
            ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
            if (due != null && due.triggerAtTime <= SystemClock.elapsedRealtime()) {
                alarms.getNextScheduledAlarm();
                due.operation.send();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (printed.add(n)) System.out.println("Notification [" + n.getChannelId() + "] "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (View card : windows.getViews())
                if (((WindowManager.LayoutParams) card.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        && printed.add(card)) System.out.println("Call card: " + ((TextView) ((ViewGroup) card).getChildAt(1)).getText());
        }
        if (service != null) service.onDestroy();
        server.stop();
    }
}
