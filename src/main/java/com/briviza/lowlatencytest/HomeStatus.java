/*
 * Polls the paired PC's status on a background thread and posts it as one coloured sentence to a
 * home-screen `TextView` on the main thread. The `worker` field acts as an ownership token. A
 * thread keeps looping and publishing only while it is the current worker; `start` replaces the
 * worker and `stop` clears it. The time between checks is chosen after each check from whether the
 * answer came over the internet and whether the PC is expected at home.
 */
package com.briviza.lowlatencytest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.briviza.lowlatencytest.secure.AndroidDevice;
import com.briviza.lowlatencytest.secure.SecureClient;
import com.briviza.lowlatencytest.secure.WifiLanRoute;

/**
 * Keeps one line on the home screen: what is true about your PC right now, without pressing
 * anything. A worker checks often when the PC is expected at home, less often otherwise, once a
 * minute over the internet, and stops when the home screen closes.
 */
final class HomeStatus {
    static final long HOME_EVERY_MS = 4000;
    static final long AWAY_EVERY_MS = 20000;
    static final long INTERNET_EVERY_MS = 60000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This field is volatile so a `stop` or `start` on the main thread is seen by the running loop
     * at its next check.
     */
    private volatile Thread worker;

    void stop() {
        Thread t = worker;
        // The field is cleared before the interrupt, so the loop exits even if the interrupt
        // arrives outside `sleep`.
        worker = null;
        if (t != null) t.interrupt();
    }

    void start(Context c, final SecureClient.Pairing paired, final TextView line) {
        stop();
        // Because this check comes after `stop`, a null argument leaves no worker running and the
        // line unchanged.
        if (paired == null || line == null) return;
        show(line, Ui.TEXT_DIM, "Checking your PC...");
        // The application context is used so the shared route does not hold on to the calling
        // activity.
        if (SecureClient.lanRoute == null) {
            // Set up the shared Wi-Fi route on first use.
            SecureClient.lanRoute = new WifiLanRoute(c.getApplicationContext());
        }

        Thread mine = new Thread(() -> {
            AndroidDevice dev = null;
            // Loops only while this thread is still the registered worker.
            while (worker == Thread.currentThread()) {
                SecureClient.PcStatus st;
                try {
                    // The device is loaded once and reused. If loading throws, `dev` stays null
                    // and the next round tries again.
                    if (dev == null) dev = AndroidDevice.load();
                    st = SecureClient.status(paired, dev);
                } catch (Exception e) {
                    // Could not find out. Say so plainly instead of showing a stale guess.
                    st = new SecureClient.PcStatus(SecureClient.PcStatus.Kind.NO_ANSWER, "", "", false);
                }
                if (st != null) {
                    final Thread me = Thread.currentThread();
                    final SecureClient.PcStatus result = st;
                    main.post(() -> {
                        // This is checked again on the main thread, so a result from a replaced or
                        // stopped worker never overwrites the line.
                        if (worker == me) show(line, tone(result), text(result));
                    });
                }
                boolean away = st != null && st.overInternet;
                // Over the internet it waits 60 s. Otherwise it waits 4 s when the PC is expected
                // at home and 20 s when not. The fallback NO_ANSWER status has `overInternet`
                // false, so it uses the home or away interval.
                long wait = away ? INTERNET_EVERY_MS : (SecureClient.homeExpected(paired) ? HOME_EVERY_MS : AWAY_EVERY_MS);
                // The interrupt from `stop` ends the thread here.
                try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
            }
        }, "home-status");
        // As a daemon, the thread does not keep the process alive.
        mine.setDaemon(true);
        // `worker` is set before `start`, so the loop's first ownership check passes.
        worker = mine;
        mine.start();
    }

    /** One sentence of status. */
    static String text(SecureClient.PcStatus s) {
        // Empty `program` and `by` strings select the general wording. Any other kind, including
        // NO_ANSWER, falls to the default sentence.
        switch (s.kind) {
            case SHARING:
                return s.program.isEmpty()
                        ? "Ready: your PC is sharing. Press Connect."
                        : "Ready: your PC is sharing one program: " + s.program;
            case NOT_SHARING:
                return s.overInternet
                        ? "Not sharing: on your PC, press Start in Sila Host (for use away from home, also allow it in Security)."
                        : "Not sharing: on your PC, open Sila Host and press Start.";
            case BUSY:
                return s.by.isEmpty()
                        ? "In use: another device is connected to your PC now."
                        : "In use by " + s.by;
            case STARTING:
                return "Your PC is starting its stream. Wait a moment.";
            case NOT_NOW:
                return "Your PC does not allow connections at this time.";
            case REMOVED:
                return "This phone was removed on the PC. Pair it again.";
            case HOME_ONLY:
                return "Away from home: this phone can reach your PC only on your home Wi-Fi.";
            case NO_ANSWER:
            default:
                return "Cannot check your PC right now. Is this phone online?";
        }
    }

    /**
     * Returns good for sharing, warn for the passing or waiting states and bad for a removed
     * phone. Every other kind, including NOT_SHARING, HOME_ONLY and NO_ANSWER, is dim.
     */
    static int tone(SecureClient.PcStatus s) {
        switch (s.kind) {
            case SHARING:
                return Ui.GOOD;
            case STARTING:
            case BUSY:
            case NOT_NOW:
                return Ui.WARN;
            case REMOVED:
                return Ui.BAD;
            default:
                return Ui.TEXT_DIM;
        }
    }

    private static void show(TextView line, int color, String text) {
        // Colour the status dot so the eye finds it without reading.
        String s = "●  " + Lang.t(text);
        SpannableString ss = new SpannableString(s);
        // Only index 0, the dot, is coloured, and the translated sentence keeps the default text
        // colour.
        ss.setSpan(new ForegroundColorSpan(color), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setText(ss);
    }
}
