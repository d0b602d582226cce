/*
 * Turns a stream of counter samples into one text row per window of at least WINDOW_MS. Each add
 * call folds the sample's round-trip time and the supplied display gap into per-window totals, and
 * the first sample becomes the window start. Once a sample is WINDOW_MS or more after the start,
 * each counter's value in the row is its change since the start, divided by elapsed time or by a
 * frame count. That sample then starts the next window. A counter missing in either sample shows
 * as ?.
 */
package com.briviza.lowlatencytest.session;

import java.util.Locale;

/** A 10 s health row: every value a per-interval rate or mean computed from raw WebRTC counters. */
final class HealthRow {
    static final long WINDOW_MS = 10_000;

    /** One sample of the raw WebRTC counters plus the time it was taken. */
    static final class Sample {
        Double rttMs, framesReceived, framesDecoded, framesDropped, totalDecodeTimeS,
                jitterBufferDelayS, jitterBufferTargetDelayS, jitterBufferMinimumDelayS, jitterBufferEmitted,
                freezeCount, freezesDurationS, nackCount, packetsReceived, packetsLost;
        /**
         * rendered is a count of shown frames and nowMs is the sample time; as primitives they are
         * present in every sample, unlike the counters above.
         */
        long rendered, nowMs;
    }

    private Sample start;
    private int pingCount;
    private double pingSum, pingMax;
    private long worstGapNs;

    /** Returns the finished 10 s row, or null while the window accumulates. */
    String add(Sample tick, long currentGapNs, String wifi) {
        // The ping and worst-gap figures include the sample that closes a window; it is counted in
        // the row it closes and not in the next one.
        if (tick.rttMs != null) {
            pingSum += tick.rttMs;
            pingCount++;
            pingMax = Math.max(pingMax, tick.rttMs);
        }
        worstGapNs = Math.max(worstGapNs, currentGapNs);
        if (start == null) {
            start = tick;
            return null;
        }
        long elapsed = tick.nowMs - start.nowMs;
        if (elapsed < WINDOW_MS) return null;
        double seconds = elapsed / 1000.0;
        Double frames = delta(tick.framesReceived, start.framesReceived);
        Double decoded = delta(tick.framesDecoded, start.framesDecoded);
        Double packets = delta(tick.packetsReceived, start.packetsReceived);
        Double lost = delta(tick.packetsLost, start.packetsLost);
        // Shown frames come from rendered directly. Decode and buffer times are per-frame means,
        // so 0.3 s of added decode time over 150 decoded frames prints 2.0 ms.
        String row = String.format(Locale.ROOT,
                "%.0fs | fps in %s dec %s shown %.0f | decode %s ms | buffer %s ms | dropped %s | "
                        + "lost %s of %s, resend asks %s | freezes %s (%s ms) | ping %s ms, worst %s | %s | worst gap %d ms",
                seconds,
                rate(frames, seconds), rate(decoded, seconds),
                (tick.rendered - start.rendered) / seconds,
                perFrameMs(delta(tick.totalDecodeTimeS, start.totalDecodeTimeS), decoded),
                perFrameMs(delta(tick.jitterBufferDelayS, start.jitterBufferDelayS),
                        delta(tick.jitterBufferEmitted, start.jitterBufferEmitted)),
                whole(delta(tick.framesDropped, start.framesDropped)),
                whole(lost), whole(sum(packets, lost)),
                whole(delta(tick.nackCount, start.nackCount)),
                whole(delta(tick.freezeCount, start.freezeCount)),
                whole(scale(delta(tick.freezesDurationS, start.freezesDurationS), 1000.0)),
                pingCount == 0 ? "?" : String.format(Locale.ROOT, "%.0f", pingSum / pingCount),
                pingCount == 0 ? "?" : String.format(Locale.ROOT, "%.0f", pingMax),
                wifi == null ? "Wi-Fi ?" : wifi,
                worstGapNs / 1_000_000)
                + " | wait target "
                + perFrameMs(delta(tick.jitterBufferTargetDelayS, start.jitterBufferTargetDelayS),
                delta(tick.jitterBufferEmitted, start.jitterBufferEmitted))
                + " ms, floor "
                + perFrameMs(delta(tick.jitterBufferMinimumDelayS, start.jitterBufferMinimumDelayS),
                delta(tick.jitterBufferEmitted, start.jitterBufferEmitted)) + " ms";
        // The closing sample becomes the next start and the totals restart, so consecutive windows
        // share one boundary sample and no counter change is lost.
        start = tick;
        pingSum = 0;
        pingCount = 0;
        pingMax = 0;
        worstGapNs = 0;
        return row;
    }

    private static Double delta(Double now, Double then) {
        // A counter that went down, for example after a reset, gives 0 instead of a negative
        // change.
        return now == null || then == null ? null : Math.max(0, now - then);
    }

    private static Double sum(Double first, Double second) {
        return first == null || second == null ? null : first + second;
    }

    private static Double scale(Double value, double factor) {
        return value == null ? null : value * factor;
    }

    private static String whole(Double value) {
        return value == null ? "?" : String.format(Locale.ROOT, "%.0f", value);
    }

    private static String rate(Double counted, double seconds) {
        return counted == null ? "?" : String.format(Locale.ROOT, "%.0f", counted / seconds);
    }

    private static String perFrameMs(Double seconds, Double frames) {
        // Fewer than one frame gives ? rather than a division by zero or a mean over a fraction of
        // a frame.
        return seconds == null || frames == null || frames < 1 ? "?"
                : String.format(Locale.ROOT, "%.1f", seconds * 1000.0 / frames);
    }
}
