/*
 * Runs a timed comparison of a keep-awake setting, driven by one call to second() per second with
 * cumulative counters. Each 30-second phase alternates between on and off and ignores its first
 * five seconds. A phase is kept only if the remaining 25 seconds averaged at least 20 fps. After
 * four kept phases of each kind, or after 15 minutes with at least two of each, the lower score
 * wins, and off must score under 80% of on. Otherwise on is kept. A stored decision passed to the
 * constructor skips the trial entirely.
 */
package com.briviza.lowlatencytest.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Alternates keep-awake on and off in timed phases and keeps the setting that scores better. */
public final class KeepAwakeTrial {
    public static final int PHASE_S = 30;
    public static final int SETTLE_S = 5;
    public static final int PHASES_EACH = 4;
    public static final int MAX_TRIAL_S = 15 * 60;
    public static final int RECHECK_DAYS = 14;
    static final double MIN_FPS = 20.0;
    static final double OFF_MUST_BE_BETTER = 0.8;

    /**
     * Snapshot of cumulative counters; phases work on the differences from the sample taken at
     * second five.
     */
    public static final class Sample {
        public final double frames;
        public final double freezeS;
        public final double lost;
        public final double received;
        public final Double pingMs;

        public Sample(double frames, double freezeS, double lost, double received, Double pingMs) {
            this.frames = frames;
            this.freezeS = freezeS;
            this.lost = lost;
            this.received = received;
            this.pingMs = pingMs;
        }
    }

    /**
     * Totals for the 25 measured seconds. pingSum and pings are kept separately so that score can
     * weight the ping average by sample count when it merges phases.
     */
    static final class Phase {
        final boolean on;
        double seconds;
        double freezeMs;
        double lost;
        double packets;
        double pingSum;
        int pings;

        Phase(boolean on) { this.on = on; }
        double ping() { return pings == 0 ? 0 : pingSum / pings; }
    }

    private boolean phaseOn = true;
    private int phaseSecond;
    private int trialSecond;
    private Sample base;
    private final List<Phase> on = new ArrayList<>();
    private final List<Phase> off = new ArrayList<>();
    private double pingSum;
    private int pings;
    private Boolean decision;
    public String lastResult = "";
    private boolean measured;

    public KeepAwakeTrial(Boolean storedDecision) {
        decision = storedDecision;
        if (storedDecision != null) lastResult = "kept " + (storedDecision ? "on" : "off");
    }

    public boolean decided() { return decision != null; }
    public Boolean decision() { return decision; }
    public boolean measured() { return measured; }
    /**
     * Before a decision exists, the requested state follows the phase that is running.
     */
    public boolean wantOn() { return decision != null ? decision : phaseOn; }

    /** Returns true when the requested state changes. */
    public boolean second(Sample current) {
        // Null samples do not advance either clock.
        if (decision != null || current == null) return false;
        trialSecond++;
        phaseSecond++;
        // The fifth second becomes the baseline, and earlier pings are discarded so the seconds
        // right after a switch are not counted.
        if (phaseSecond == SETTLE_S) {
            base = current;
            pingSum = 0;
            pings = 0;
        }
        if (phaseSecond > SETTLE_S && current.pingMs != null && current.pingMs > 0) {
            pingSum += current.pingMs;
            pings++;
        }
        if (phaseSecond < PHASE_S) return false;
        boolean before = wantOn();
        // The phase needs at least 500 new frames over the 25 seconds. A phase that falls short is
        // dropped, but the state still toggles.
        if (base != null && (current.frames - base.frames) / 25.0 >= MIN_FPS) {
            Phase phase = new Phase(phaseOn);
            phase.seconds = 25;
            phase.freezeMs = Math.max(0, current.freezeS - base.freezeS) * 1000.0;
            phase.lost = Math.max(0, current.lost - base.lost);
            // Packets are lost plus received, so the loss percent is taken over all packets.
            phase.packets = phase.lost + Math.max(0, current.received - base.received);
            phase.pingSum = pingSum;
            phase.pings = pings;
            (phaseOn ? on : off).add(phase);
        }
        base = null;
        phaseSecond = 0;
        phaseOn = !phaseOn;
        // A regular finish at four phases of each kind needs at least 240 s. At 900 s, two of each
        // is enough to judge; with fewer, on is kept.
        if (on.size() >= PHASES_EACH && off.size() >= PHASES_EACH) decide();
        else if (trialSecond >= MAX_TRIAL_S) {
            if (on.size() >= PHASES_EACH / 2 && off.size() >= PHASES_EACH / 2) decide();
            else {
                decision = Boolean.TRUE;
                lastResult = "not enough moving picture to test: kept on";
            }
        }
        return wantOn() != before;
    }

    static double score(List<Phase> phases) {
        double seconds = 0, freezeMs = 0, lost = 0, packets = 0, pingSum = 0;
        int pings = 0;
        for (Phase phase : phases) {
            seconds += phase.seconds;
            freezeMs += phase.freezeMs;
            lost += phase.lost;
            packets += phase.packets;
            pingSum += phase.pingSum;
            pings += phase.pings;
        }
        // Example: 100 s with 500 ms frozen, 1% loss and a 20 ms average ping scores 300 + 200 +
        // 40 = 540.
        double freezeMsPerMinute = seconds == 0 ? 0 : freezeMs / (seconds / 60.0);
        double lossPercent = packets == 0 ? 0 : lost * 100.0 / packets;
        double averagePing = pings == 0 ? 0 : pingSum / pings;
        return freezeMsPerMinute + 200.0 * lossPercent + 2.0 * averagePing;
    }

    private void decide() {
        double onScore = score(on);
        double offScore = score(off);
        // If on scores 540, off wins only below 432; equal or higher scores keep on.
        decision = !(offScore < OFF_MUST_BE_BETTER * onScore);
        measured = true;
        lastResult = String.format(Locale.ROOT, "tested: %s (score on %.0f, off %.0f, %d+%d turns)",
            decision ? "on" : "off", onScore, offScore, on.size(), off.size());
    }

    public String text() {
        // Before a decision, the text reports the current phase and the counts of kept phases.
        return decision != null ? lastResult
            : String.format(Locale.ROOT, "testing (%s now, turns on %d off %d)",
                phaseOn ? "on" : "off", on.size(), off.size());
    }
}
