package com.briviza.lowlatencytest.session;

/** Turns native RTP repair on when control pings or loss show a Wi-Fi spike, off after a calm stretch. */
public final class RepairControl {
    public static final int ON_PERCENT = 25;
    static final double PING_ON_MS = 60, PING_CALM_MS = 35;
    static final double LOSS_ON = 1.0, LOSS_CALM = 0.3;
    static final int PING_SAMPLES = 3, CALM_BEFORE_OFF_S = 15;

    /**
     * Ring of the last three positive pings. The average covers only the filled slots.
     */
    private final double[] pings = new double[PING_SAMPLES];
    private int pingNext, pingCount;
    private boolean on; private int calm;
    public String lastReason = "off";

    public int percent() { return on ? ON_PERCENT : 0; }

    public boolean on() { return on; }

    /** Feed one second: receiver loss % this tick and the shared ping. True = the level changed. */
    public boolean second(Double loss, Double ping) {
        boolean before = on;
        // A null or non-positive ping leaves the ring and its average unchanged.
        if (ping != null && ping > 0) {
            pings[pingNext] = ping; pingNext = (pingNext + 1) % PING_SAMPLES;
            pingCount = Math.min(pingCount + 1, PING_SAMPLES);
        }
        double avg = 0; for (int i = 0; i < pingCount; i++) avg += pings[i];
        if (pingCount > 0) avg /= pingCount;
        // Missing loss counts as 0%.
        double lossValue = loss == null ? 0 : loss;
        // Reads as (pings exist && avg ≥ 60) || loss ≥ 1. Example: pings 50, 70, 70 average 63 and
        // turn repair on. When loss also qualifies, the reason names loss.
        if (pingCount > 0 && avg >= PING_ON_MS || lossValue >= LOSS_ON) {
            on = true; calm = 0;
            lastReason = lossValue >= LOSS_ON
                    ? "loss " + Math.round(lossValue) + "%" : "ping " + Math.round(avg) + " ms";
        } else if (pingCount > 0 && avg < PING_CALM_MS && lossValue < LOSS_CALM) {
            ++calm;
            // Needs 15 calm seconds in a row. Any middle or spike second restarts the count.
            if (on && calm >= CALM_BEFORE_OFF_S) { on = false; lastReason = "calm"; }
        } else calm = 0;     // in between: hold what it is, and wait it out
        return on != before;
    }
}
