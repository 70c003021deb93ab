package com.prinelor.alo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

public class CallOverlayTest extends AloTestBase {

    private void press(int button) {
        ((ViewGroup) card().getChildAt(3)).getChildAt(button).performClick();
    }

    @Test public void callCardShowsTheCallerAndItsButtonsWork() throws Exception {
        signIn();
        String caller = newPhone();
        CallOverlay.show(app, caller, "voice", "c9", "", "Alice");
        assertNull(cardName());                              // not allowed to draw over other apps
        ShadowSettings.setCanDrawOverlays(true);

        CallOverlay.show(app, caller, "voice", "c9", "", "Alice");
        assertEquals("Alice", cardName());
        assertTrue(ringing());
        press(0);                                            // Decline
        assertNull(cardName());
        assertFalse(ringing());
        assertEquals("c9", new JSONArray(NotifyReceiver.takeDeclinedCalls(app)).getJSONObject(0).getString("id"));

        CallOverlay.show(app, caller, "voice", "c10", "", "Alice");
        cardName();
        press(1);                                            // Answer
        assertNull(cardName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        CallOverlay.show(app, caller, "voice", "c11", "", "");
        assertEquals("+" + caller, cardName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));   // earlier cards' timers are gone
        assertEquals("+" + caller, cardName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(cardName());
        assertFalse(ringing());
    }

    @Test public void ringerLoopsTheDefaultRingtoneUntilStoppedOrFor45s() {
        CallRinger.start(app);
        MediaPlayer p = players.get(0);
        assertTrue(p.isLooping());
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), shadowOf(p).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p).getState());
        CallRinger.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());

        CallRinger.start(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertTrue(ringing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ringing());
    }
}
