/*
 * Draws an incoming-call card over other apps through the WindowManager, with the caller's name
 * and Decline and Answer buttons. It rings and vibrates while the card is up. show stores the call
 * details in static fields and posts the drawing to the main thread. showInternal first removes
 * any existing card, so at most one card is held in view. Every exit, whether a button, the
 * 45-second timer or dismiss, goes through dismissInternal, which stops ringing and vibration even
 * when no card is present.
 */
package com.prinelor.alo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A "heads-up" incoming-call card drawn OVER other apps, so the call shows instantly without
 *  tapping the notification. Needs the "appear on top" permission. */
public class CallOverlay {
    /**
     * All window work is posted to this main-thread handler, because views must be added and
     * removed on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Token of the pending 45-second timer, which dismissInternal cancels with the card. */
    private static final Object AUTO_DISMISS = new Object();
    private static View view;
    /**
     * Details of the current call, which the Decline handler reads when it is clicked rather than
     * when the card was built.
     */
    private static String curFrom = "", curKind = "", curMid = "", curGroup = "", curWho = "";

    public static boolean canShow(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    public static void show(final Context ctx, final String from, final String kind, final String mid, final String group, final String who) {
        if (!canShow(ctx)) return;                                  // no overlay permission
        curFrom = from == null ? "" : from; curKind = kind == null ? "" : kind;
        curMid = mid == null ? "" : mid; curGroup = group == null ? "" : group; curWho = who == null ? "" : who;
        // The fields are set before the post, so showInternal reads the updated curWho when it
        // picks the display name.
        MAIN.post(() -> showInternal(ctx.getApplicationContext(), from, kind));
    }

    public static void dismiss(final Context ctx) {
        MAIN.post(() -> dismissInternal(ctx.getApplicationContext()));
    }

    private static void showInternal(final Context ctx, String from, String kind) {
        dismissInternal(ctx);
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#075E54"));
        bg.setCornerRadius(36f);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(44, 36, 44, 32);
        card.setBackground(bg);
        card.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView kindTv = new TextView(ctx);
        kindTv.setText("📞 Classic Chat — incoming " + ("video".equals(kind) ? "video call" : "call"));
        kindTv.setTextColor(Color.parseColor("#B9F6CA")); kindTv.setTextSize(14f); kindTv.setGravity(Gravity.CENTER);
        card.addView(kindTv);

        TextView who = new TextView(ctx);
        // The name falls back from the supplied name, to "+" plus the caller number, to "Unknown";
        // for example, who "" and from "4412345" shows "+4412345".
        String disp = !curWho.isEmpty() ? curWho : (from != null && !from.isEmpty() ? "+" + from : "Unknown");
        who.setText(disp); who.setTextColor(Color.WHITE); who.setTextSize(23f);
        who.setTypeface(null, Typeface.BOLD); who.setGravity(Gravity.CENTER); who.setPadding(0, 10, 0, 4);
        card.addView(who);

        TextView sub = new TextView(ctx);
        sub.setText("is calling you…"); sub.setTextColor(Color.parseColor("#E0F2F1"));
        sub.setTextSize(15f); sub.setGravity(Gravity.CENTER);
        card.addView(sub);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, 30, 0, 0);

        Button decline = new Button(ctx);
        decline.setText("✕  Decline"); decline.setTextColor(Color.WHITE);
        GradientDrawable dBg = new GradientDrawable(); dBg.setColor(Color.parseColor("#EA0038")); dBg.setCornerRadius(60f);
        decline.setBackground(dBg); decline.setPadding(36, 16, 36, 16);

        Button answer = new Button(ctx);
        answer.setText("📞  Answer"); answer.setTextColor(Color.WHITE);
        GradientDrawable aBg = new GradientDrawable(); aBg.setColor(Color.parseColor("#25D366")); aBg.setCornerRadius(60f);
        answer.setBackground(aBg); answer.setPadding(36, 16, 36, 16);

        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(0, 0, 24, 0);
        row.addView(decline, rp);
        row.addView(answer);
        card.addView(row);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP; lp.y = 90;   // sit below the notification bar

        // If adding the window fails, the method returns before any ringing or timer starts, and
        // view stays null.
        try { wm.addView(card, lp); view = card; } catch (Exception e) { return; }

        // Decline: reject immediately straight from the card.
        decline.setOnClickListener(v -> {
            // The values are copied before dismissInternal runs. Only a one-to-one call with a
            // known caller is declined from here; group calls and unknown callers are just
            // dismissed.
            String f = curFrom, k = curKind, m = curMid, g = curGroup;
            dismissInternal(ctx);
            if (g.isEmpty() && !f.isEmpty()) NotifyReceiver.declineCall(ctx, f, k, m);
        });
        // Answer: open the app.
        answer.setOnClickListener(v -> {
            // Answering only closes the card and brings MainActivity forward; nothing about the
            // call is passed in the intent.
            dismissInternal(ctx);
            Intent i = new Intent(ctx, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try { ctx.startActivity(i); } catch (Exception ignored) {}
        });

        MAIN.postDelayed(() -> dismissInternal(ctx), AUTO_DISMISS, 45000); // auto-dismiss after 45s if unanswered

        // ring (looping system ringtone) + buzz while the card is on screen.
        CallRinger.start(ctx);
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Starting at once, it buzzes 600 ms with 300 ms gaps, 2.4 s in total.
            if (v != null) v.vibrate(new long[] { 0, 600, 300, 600, 300, 600 }, -1);   // three pulses, no repeat
        } catch (Exception ignored) {}
    }

    private static void dismissInternal(Context ctx) {
        MAIN.removeCallbacksAndMessages(AUTO_DISMISS);              // an old card's timer never ends a later card
        CallRinger.stop();                                          // stop ringing the moment the card goes
        try { Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE); if (v != null) v.cancel(); } catch (Exception ignored) {}
        // The sound is stopped before this check, so dismiss silences ringing even when the card
        // was never added.
        if (view == null) return;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) { try { wm.removeView(view); } catch (Exception ignored) {} }
        // Clearing view makes a repeated dismiss return early and lets the next show start from
        // nothing.
        view = null;
    }
}
