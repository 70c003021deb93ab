package com.prinelor.alo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AloTestBase {

    private ViewGroup form(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private MainActivity signInWith(String phoneTyped, String pin) {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ViewGroup f = form(a);
        ((EditText) f.getChildAt(0)).setText(phoneTyped);
        ((EditText) f.getChildAt(1)).setText(pin);
        f.getChildAt(2).performClick();
        return a;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test public void signInStoresCredentialsAndStartsTheBackground() {
        MainActivity a = signInWith(" 15550100 ", "1234");
        assertEquals("15550100", prefs.getString("phone", ""));
        assertEquals("03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4", prefs.getString("pinHash", ""));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AloService.class.getName(), started.getComponent().getClassName());
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertEquals("Signed in as +15550100", ((TextView) form(a).getChildAt(0)).getText().toString());
    }

    @Test public void anEmptyPinIsRefused() {
        signInWith("15550100", "");
        assertEquals("Enter your phone number and PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("phone"));
        assertFalse(prefs.contains("pinHash"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void signOutClearsCredentialsAndStopsTheBackground() {
        signIn();
        prefs.edit().putString("fcmTokenReported", "t1").apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(alarms().peekNextScheduledAlarm());
        ((Button) form(a).getChildAt(1)).performClick();
        assertFalse(prefs.contains("phone") || prefs.contains("pinHash") || prefs.contains("fcmTokenReported"));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AloService.class.getName(), stopped.getComponent().getClassName());
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(form(a).getChildAt(0) instanceof EditText);
    }
}
