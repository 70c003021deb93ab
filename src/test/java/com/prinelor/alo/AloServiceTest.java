package com.prinelor.alo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class AloServiceTest extends AloTestBase {

    @Test public void serviceStaysInFrontPollsEvery3sAndReportsTheToken() throws Exception {
        signIn();
        prefs.edit().putString("fcmToken", "tok-" + phone).apply();
        ServiceController<AloService> service = Robolectric.buildService(AloService.class).create();
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("alo_fg", fg.getChannelId());
        assertEquals("Classic Chat", title(fg));
        await(() -> ("tok-" + phone).equals(prefs.getString("fcmTokenReported", "")));

        await(() -> server.log.contains("peek " + phone + ": 0 items"));
        send(newPhone(), phone, new JSONObject().put("type", "text").put("text", "polled"));
        Thread.sleep(300);
        assertEquals(1, notifications().size());            // the next poll waits 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> notifications().size() == 2);

        service.get().onTaskRemoved(new Intent());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        service.destroy();
    }

    private void deliverStarts(AloService s) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) s.onStartCommand(i, 0, 1);
    }

    @Test public void callModeNamesThePeerAndHoldsTheLocksUntilTheCallEnds() {
        ServiceController<AloService> service = Robolectric.buildService(AloService.class).create();
        AloService s = service.get();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AloService.setCallState(app, true, false);
        AloService.setCallWho(app, "Alice");
        deliverStarts(s);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("alo_call", n.getChannelId());
        assertEquals("📞 Alice", title(n));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        AloService.setCallState(app, false, false);
        deliverStarts(s);
        assertEquals("Classic Chat", title(shadowOf(s).getLastForegroundNotification()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        service.destroy();
    }
}
