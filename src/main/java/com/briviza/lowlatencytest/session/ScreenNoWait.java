package com.briviza.lowlatencytest.session;

import java.util.Locale;

/**
 * Per surface, a few tries to make screen swaps not wait, and a measure of the step from a
 * picture coming in to its swap.
 */
public final class ScreenNoWait {

    /** Switch for the feature. */
    public static final boolean ENABLED = true;

    /** Attempts per surface before giving up. */
    static final int MAX_TRIES_PER_SURFACE = 3;

    private long surfaceHandle, appliedHandle;
    private int surfaceEpoch = Integer.MIN_VALUE;
    private int triesHere;
    private boolean done;
    private int applied, failed, lastError;

    // Step from a picture coming in to its swap.
    private volatile long pictureInNs;
    private long stepSumNs, stepMaxNs;
    private int steps;

    /** Whether another attempt is due for this surface. */
    public synchronized boolean needs(long handle, int epoch) {
        // Handle 0 means no surface, so no attempt is ever due.
        if (handle == 0) return false;
        // A new handle or epoch starts fresh tries. The applied and failed totals are kept across
        // surfaces.
        if (handle != surfaceHandle || epoch != surfaceEpoch) {
            surfaceHandle = handle;
            surfaceEpoch = epoch;
            triesHere = 0;
            done = false;
        }
        return !done && triesHere < MAX_TRIES_PER_SURFACE;
    }

    /**
     * Counts against the surface last passed to needs. Only the latest error code is kept.
     */
    public synchronized void result(boolean ok, int eglError) {
        triesHere++;
        if (ok) {
            done = true;
            applied++;
            appliedHandle = surfaceHandle;
        } else {
            failed++;
            lastError = eglError;
        }
    }

    /**
     * True only when the success belongs to the current surface. After a surface change it stays
     * false until that surface succeeds.
     */
    public synchronized boolean on() { return done && appliedHandle == surfaceHandle; }

    /** Marks when a picture came in. */
    public void pictureIn(long ns) { pictureInNs = ns; }

    /** Records the step from the marked picture to this swap. */
    public synchronized void swapped(long shownNs) {
        // The mark is consumed, so each picture is measured once. A swap with no new mark, or
        // earlier than the mark, is skipped. Example: in at 100 ms, shown at 104 ms is a 4 ms
        // step.
        long in = pictureInNs;
        pictureInNs = 0;
        if (in <= 0 || shownNs < in) return;
        long step = shownNs - in;
        stepSumNs += step;
        ++steps;
        if (step > stepMaxNs) stepMaxNs = step;
    }

    /**
     * A failure on the current surface outranks an earlier success elsewhere.
     */
    public synchronized String text() {
        String state;
        if (on()) state = "on";
        else if (failed > 0) state = "refused (EGL error 0x" + Integer.toHexString(lastError) + ")";
        else if (applied > 0) state = "on, new surface pending";
        else state = "not set yet";
        String pictures = steps == 0 ? "no pictures"
                : String.format(Locale.ROOT, "step %.1f ms, longest %.0f ms",
                        stepSumNs / 1e6 / steps, stepMaxNs / 1e6);
        // Statistics reset on each call, so each text covers only the time since the last call.
        stepSumNs = 0;
        stepMaxNs = 0;
        steps = 0;
        return "screen swap no-wait " + state + " (" + pictures + ")";
    }
}
