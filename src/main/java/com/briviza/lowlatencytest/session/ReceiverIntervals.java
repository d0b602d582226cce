/*
 * Turns successive cumulative stats snapshots for one selected stream into per-interval deltas,
 * rates and means. Each sample is compared with the stored previous snapshot. If it is the first
 * sample, the stream changed, time did not advance, or any counter went backward, every delta is
 * null. The snapshot is replaced whenever the stream is new or time advanced, so after a reset the
 * next interval is measured from the reset values.
 */
package com.briviza.lowlatencytest.session;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Converts cumulative getStats() values into events observed for this receiver window. */
public final class ReceiverIntervals {
    /**
     * These counters are treated as never decreasing, so a drop in any of them marks a counter
     * reset. packetsLost is left out because it may legitimately fall.
     */
    private static final String[] COUNTERS = {
        "bytesReceived", "packetsReceived", "framesReceived", "framesDecoded", "framesDropped",
        "jitterBufferEmittedCount", "jitterBufferDelay", "totalDecodeTime",
        "freezeCount", "totalFreezesDuration", "nackCount", "pliCount", "firCount",
        "retransmittedPacketsReceived", "fecPacketsReceived", "fecPacketsDiscarded"
    };
    private Map<String, Object> previous; private String stream; private long previousNs;

    /**
     * Returns null for missing, non-numeric, NaN or infinite values. Negative numbers are kept
     * here.
     */
    public static Double finite(Map<String, Object> stats, String key) {
        Object value = stats.get(key); if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue(); return Double.isFinite(number) ? number : null;
    }

    public Map<String, Object> sample(String selectedStream, Map<String, Object> stats, long nowNs) {
        Map<String, Object> result = new LinkedHashMap<>();
        boolean newStream = previous == null || !Objects.equals(selectedStream, stream);
        boolean reset = false;
        // Reset detection only runs when the same stream is sampled again with a later timestamp.
        if (!newStream && nowNs > previousNs) for (String key : COUNTERS) {
            Double before = finite(previous, key), after = finite(stats, key);
            if (before != null && after != null && after < before) reset = true;
        }
        boolean comparable = !newStream && !reset && nowNs > previousNs;
        // A gap of 500000000 ns gives 0.5 seconds.
        Double seconds = comparable ? (nowNs - previousNs) / 1e9 : null;
        result.put("seconds", seconds); result.put("newStream", newStream); result.put("counterReset", reset);
        for (String key : COUNTERS) {
            Double before = previous == null ? null : finite(previous, key), after = finite(stats, key);
            result.put(key + "Delta", !comparable || before == null || after == null || before < 0 || after < before
                    ? null : after - before);
        }
        Double lostBefore = previous == null ? null : finite(previous, "packetsLost"), lostAfter = finite(stats, "packetsLost");
        Double lostDelta = comparable && lostBefore != null && lostAfter != null ? lostAfter - lostBefore : null;
        result.put("packetsLostDeltaSigned", lostDelta);
        // packetsLost is cumulative but can move downward; a negative delta is flagged, not reported as loss.
        result.put("lossEstimateCorrectedDownward", lostDelta != null && lostDelta < 0);
        Double received = (Double) result.get("packetsReceivedDelta");
        // Loss is a share of packets expected in the interval. A received delta of 98 and a lost
        // delta of 2 give 2 * 100 / 100 = 2%. A negative or zero total yields null.
        result.put("packetLossPercent", lostDelta == null || received == null || lostDelta < 0
                || received + lostDelta <= 0 ? null : lostDelta * 100 / (received + lostDelta));
        for (String key : new String[] {"framesReceived", "framesDecoded", "framesDropped"}) {
            Double delta = (Double) result.get(key + "Delta");
            // A frame delta of 30 over 0.5 s gives 60 fps.
            result.put(key + "Fps", delta == null || seconds == null ? null : delta / seconds);
        }
        // Converts the byte delta to bits per second: 1250 bytes over 0.01 s gives 1000000.
        result.put("incomingBps", rate(result, "bytesReceivedDelta", seconds, 8));
        // Both means multiply the total by 1000 per counted event. A total delta of 0.6 over 30
        // events gives 20; a zero event count gives null.
        result.put("jitterBufferMeanMs", mean(result, "jitterBufferDelayDelta", "jitterBufferEmittedCountDelta"));
        result.put("decodeMeanMs", mean(result, "totalDecodeTimeDelta", "framesDecodedDelta"));
        // A repeated or earlier timestamp on the same stream keeps the old baseline, so the next
        // sample spans the longer interval.
        if (newStream || nowNs > previousNs) { previous = new LinkedHashMap<>(stats); stream = selectedStream; previousNs = nowNs; }
        return result;
    }

    private static Double rate(Map<String, Object> values, String key, Double seconds, double multiply) {
        Double value = (Double) values.get(key); return value == null || seconds == null ? null : value * multiply / seconds;
    }
    private static Double mean(Map<String, Object> values, String total, String count) {
        Double sum = (Double) values.get(total), events = (Double) values.get(count);
        return sum == null || events == null || events <= 0 ? null : sum * 1000 / events;
    }
}
