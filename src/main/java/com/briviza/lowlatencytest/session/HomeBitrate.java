/*
 * Keeps a target bitrate between half the maximum and the maximum, and second() updates it once
 * per second from loss percent, ping and average wait. Ping and wait are judged by how far they
 * rise above the lowest value in a 30-sample rolling window. Heavy congestion cuts the target by
 * 20% no more than once every two seconds, mild congestion holds it, and two calm seconds in a row
 * add a tenth of the maximum. secondWait turns pairs of cumulative counters into the wait input.
 */
package com.briviza.lowlatencytest.session;

/** Pure AIMD controller for the viewer-observed target bitrate ladder. */
public final class HomeBitrate {
    static final int WINDOW_S = 30;
    static final double LOSS_DROP = 3.0;
    static final double LOSS_BUSY = 1.0;
    static final double PING_DROP_MS = 50.0;
    static final double PING_BUSY_MS = 25.0;
    static final double WAIT_DROP_MS = 40.0;
    static final double WAIT_BUSY_MS = 20.0;
    static final double DROP = 0.8;
    static final int DROP_EVERY_S = 2;
    static final int CLEAN_BEFORE_CLIMB_S = 2;
    static final double STEP_SHARE = 0.10;
    static final double FLOOR_SHARE = 0.50;

    private final long max;
    private final long floor;
    private long target;
    private final double[] pings = new double[WINDOW_S];
    private final double[] waits = new double[WINDOW_S];
    private int pingNext;
    private int pingCount;
    private int waitNext;
    private int waitCount;
    private int clean;
    private int sinceDrop = DROP_EVERY_S;
    /** Why the ladder sits where it does. */
    public String lastReason = "start";

    public HomeBitrate(long maximum) {
        max = Math.max(1, maximum);
        // With maximum 5000 the floor is 2500; with maximum 1 the product truncates to 0, and the
        // outer max raises it back to 1.
        floor = Math.max(1, (long) (max * FLOOR_SHARE));
        target = max;
    }

    public long target() { return target; }
    public long max() { return max; }

    /**
     * Per-second rate from cumulative counters; null when the previous reading is missing,
     * the interval is too short or the count went backwards.
     */
    public static Double secondWait(double count, double spent, double previousCount, double previousSpent) {
        double spentMs = spent - previousSpent;
        double counted = count - previousCount;
        // A negative previousSpent marks a missing prior reading, and intervals shorter than
        // WAIT_BUSY_MS are rejected. Example: count 30 after 10, with spent 1500 after 1000, gives
        // 20 / 500 * 1000 = 40.
        if (previousSpent < 0 || spentMs < WAIT_BUSY_MS || counted < 0) return null;
        return counted / spentMs * 1000d;
    }

    private static double growth(double[] rolling, int samples, double latest) {
        double floorValue = Double.MAX_VALUE;
        // The latest value is already in the window, so the growth is never negative, and it is 0
        // when the latest value is the window minimum.
        for (int i = 0; i < samples; i++) floorValue = Math.min(floorValue, rolling[i]);
        return samples == 0 ? 0 : latest - floorValue;
    }

    /** Returns true when `target()` changed. A missing ping or wait counts as no growth. */
    public boolean second(Double loss, Double ping, Double averageWait) {
        long before = target;
        double pingGrowth = 0;
        if (ping != null && ping > 0) {
            pings[pingNext] = ping;
            pingNext = (pingNext + 1) % WINDOW_S;
            pingCount = Math.min(pingCount + 1, WINDOW_S);
            pingGrowth = growth(pings, pingCount, ping);
        }
        double waitGrowth = 0;
        if (averageWait != null && averageWait >= 0) {
            waits[waitNext] = averageWait;
            waitNext = (waitNext + 1) % WINDOW_S;
            waitCount = Math.min(waitCount + 1, WINDOW_S);
            waitGrowth = growth(waits, waitCount, averageWait);
        }
        double lossValue = loss == null ? 0 : loss;
        // The cap keeps the counter bounded over long sessions.
        sinceDrop = Math.min(sinceDrop + 1, 1000);
        if (lossValue >= LOSS_DROP || pingGrowth >= PING_DROP_MS || waitGrowth >= WAIT_DROP_MS) {
            clean = 0;
            // A heavy second within two seconds of the last cut, or with the target already at the
            // floor, leaves the target unchanged and reports queue.
            if (sinceDrop >= DROP_EVERY_S && target > floor) {
                // Example with maximum 5000: 5000 → 4000 → 3200 → 2560 → max(2500, 2048) = 2500.
                target = Math.max(floor, (long) (target * DROP));
                sinceDrop = 0;
                lastReason = lossValue >= LOSS_DROP ? "loss " + Math.round(lossValue) + "%"
                    : pingGrowth >= PING_DROP_MS ? "ping +" + Math.round(pingGrowth) + " ms"
                    : "wait +" + Math.round(waitGrowth) + " ms";
            } else {
                lastReason = "queue";
            }
        } else if (lossValue >= LOSS_BUSY || pingGrowth >= PING_BUSY_MS || waitGrowth >= WAIT_BUSY_MS) {
            clean = 0;
            lastReason = "busy";
        } else if (++clean >= CLEAN_BEFORE_CLIMB_S && target < max) {
            // Example with maximum 5000: the target climbs from 2500 by 500 per step, and min caps
            // the final step at 5000.
            target = Math.min(max, target + (long) (max * STEP_SHARE));
            clean = 0;
            lastReason = "calm";
        } else if (target >= max) {
            lastReason = "full";
        }
        return target != before;
    }
}
