package com.briviza.lowlatencytest.input;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pad backpressure: while the outgoing buffer exceeds THRESHOLD_BYTES, pad
 * sends are deferred. Each backed-up stretch is counted as an episode, and a
 * summary of it is kept until taken.
 */
public final class BackpressureGate {
    public static final long THRESHOLD_BYTES = 300;
    public static final long RECHECK_MS = 4;

    private boolean backedUp;
    private long episodes;
    private long deferralsTotal;
    private long backedUpMsTotal;
    private long maxBytesEver;
    private long episodeStartMs;
    private long episodeMaxBytes;
    private long episodeDeferrals;
    private Map<String, Object> ended;

    /**
     * Whether a pad send may proceed right now.
     * @param bufferedBytes currently buffered outgoing bytes
     * @param nowMs current timestamp in milliseconds
     */
    public boolean allow(long bufferedBytes, long nowMs) {
        // Recorded before the threshold check, so the lifetime peak includes sizes seen on allowed
        // sends.
        maxBytesEver = Math.max(maxBytesEver, bufferedBytes);
        // Strictly greater than, so a buffer of exactly THRESHOLD_BYTES still lets the send
        // through.
        if (bufferedBytes > THRESHOLD_BYTES) {
            // Per-episode stats reset only on the first deferral of a stretch. Later deferrals in
            // the same stretch keep adding to them.
            if (!backedUp) {
                backedUp = true;
                episodes++;
                episodeStartMs = nowMs;
                episodeMaxBytes = 0;
                episodeDeferrals = 0;
            }
            episodeMaxBytes = Math.max(episodeMaxBytes, bufferedBytes);
            episodeDeferrals++;
            deferralsTotal++;
            return false;
        }
        // The episode closes on the first allowed call after deferrals. Its length runs from the
        // first deferral to this call, e.g. start 100 ms, now 112 ms gives 12 ms.
        if (backedUp) {
            backedUp = false;
            long duration = nowMs - episodeStartMs;
            backedUpMsTotal += duration;
            // A new summary replaces any earlier one that was not yet taken.
            ended = new LinkedHashMap<>();
            ended.put("event", "pad-backpressure");
            ended.put("durationMs", duration);
            ended.put("maxBufferedBytes", episodeMaxBytes);
            ended.put("deferredSends", episodeDeferrals);
        }
        return true;
    }

    public boolean backedUp() {
        return backedUp;
    }

    /** Returns (once) a completed episode's payload, else null. */
    public Map<String, Object> takeEndedEpisode() {
        Map<String, Object> out = ended;
        ended = null;
        return out;
    }

    public Map<String, Object> counters() {
        Map<String, Object> counters = new LinkedHashMap<>();
        counters.put("padBackpressureEpisodes", episodes);
        counters.put("padDeferredSends", deferralsTotal);
        counters.put("padBackedUpMs", backedUpMsTotal);
        counters.put("padMaxBufferedBytes", maxBytesEver);
        return counters;
    }
}
