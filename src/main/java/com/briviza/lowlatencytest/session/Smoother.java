package com.briviza.lowlatencytest.session;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Playout-delay clock smoothing. The delay is the p95 of the journey spread over a recent
 * window relative to the fastest journey of the last {@link #BASELINE_MS}, capped at a maximum.
 *
 *  - It follows an increase of the spread at once, but recovers slowly at
 *    {@link #DECAY_MS_PER_S}.
 */
final class Smoother {
    static final long BASELINE_MS = 2000;
    static final long WINDOW_MS = 3000;
    /** Recovery speed of the delay: ms per second. */
    static final long DECAY_MS_PER_S = 20;

    private final long maxDelayNs;
    private final ArrayDeque<long[]> journeys = new ArrayDeque<>();     // {nowNs, journeyNs}
    private long delayNs, lastNs;

    /** @param maxDelayMs 0 disables the whole feature; pictures show at once. */
    Smoother(long maxDelayMs) {
        // A negative maximum counts as 0, turning the feature off.
        maxDelayNs = Math.max(0, maxDelayMs) * 1_000_000L;
    }

    boolean on() { return maxDelayNs > 0; }
    long delayMs() { return delayNs / 1_000_000L; }

    /** The presentation time for a picture captured at {@code captureNs}; {@code nowNs} and
     *  {@code captureNs} must share a clock. */
    synchronized long showAt(long nowNs, long captureNs) {
        // When off, nothing is recorded and the picture shows at once.
        if (!on()) return nowNs;
        long journeyNs = nowNs - captureNs;
        journeys.addLast(new long[] {nowNs, journeyNs});
        // The window trim never drops the sample just added, so n is at least 1.
        while (!journeys.isEmpty() && nowNs - journeys.peekFirst()[0] > WINDOW_MS * 1_000_000L) {
            journeys.removeFirst();
        }
        // The baseline is the best journey of the last seconds, not of everything seen.
        long[] spread = new long[journeys.size()];
        long low = Long.MAX_VALUE;
        int n = 0;
        for (long[] j : journeys) {
            // The new sample is always inside the baseline span, so low is always set.
            if (nowNs - j[0] <= BASELINE_MS * 1_000_000L) low = Math.min(low, j[1]);
        }
        for (long[] j : journeys) spread[n++] = Math.max(0, j[1] - low);
        Arrays.sort(spread, 0, n);
        // The index is min(n-1, floor(0.95n)). Example: 20 samples take index 19, the largest; 100
        // take index 95. The result is then capped at the maximum.
        long wanted = Math.min(maxDelayNs, spread[Math.min(n - 1, (int) (n * 0.95))]);
        if (wanted >= delayNs) {
            delayNs = wanted;                                            // worse: correct at once
        } else if (lastNs > 0) {
            // Falls 20 ms per second elapsed, never below wanted. Example: after 500 ms, 10 ms
            // less. The first call never decays.
            delayNs = Math.max(wanted, delayNs - (nowNs - lastNs) * DECAY_MS_PER_S / 1000);
        }
        lastNs = nowNs;
        // Never earlier than now, even if capture plus low plus delay has passed.
        return Math.max(nowNs, captureNs + low + delayNs);
    }
}
