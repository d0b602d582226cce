package com.briviza.lowlatencytest.transfer;

/**
 * The speed of one transfer row, from its byte count sampled on each refresh: bytes per second,
 * smoothed so that one slow or fast tick does not jump the shown rate.
 */
public final class SpeedMeter {
    /** Samples closer together than this leave the rate as it is. */
    private static final long MIN_SPAN_MS = 400;

    private long lastBytes, lastMs = -1;
    private double rate;

    /** Takes the bytes moved so far at {@code nowMs} and returns the rate in bytes per second. */
    public double rate(long bytes, long nowMs) {
        if (lastMs < 0 || bytes < lastBytes) {
            lastBytes = bytes;
            lastMs = nowMs;
            return rate;
        }
        long span = nowMs - lastMs;
        if (span < MIN_SPAN_MS) return rate;
        double now = (bytes - lastBytes) * 1000.0 / span;
        // The first measured span counts whole; later ones move the rate a third of the way.
        rate = rate == 0 ? now : rate + (now - rate) / 3;
        lastBytes = bytes;
        lastMs = nowMs;
        return rate;
    }

    /** Forgets the samples and the rate, so the next run measures afresh. */
    public void reset() {
        lastMs = -1;
        rate = 0;
    }
}
