/*
 * Accumulates statistics about display callbacks: observe is called once per callback with its
 * monotonic time, and sample turns the totals into a map. Lifetime values (count, gap histogram,
 * minimum, mean and largest gap) keep growing. Interval values (fps since the previous sample,
 * interval maximum gap, gap events, callback durations) are reset by every sample. Both methods
 * are synchronized, so observe and sample may run on different threads.
 */
package com.briviza.lowlatencytest.session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Display-callback cadence and its additive finite lifetime accumulators. */
public final class FrameCadence {
    /**
     * Upper bounds of the histogram buckets in nanoseconds; one extra bucket at the end holds gaps
     * above the last bound.
     */
    private static final long[] GAP_UPPER_NS = {
        8_333_333, 16_666_667, 25_000_000, 33_333_333, 50_000_000,
        100_000_000, 500_000_000, 1_000_000_000
    };
    private long count; private long firstNs; private long lastNs; private Long lastMediaNs;
    private Integer width; private Integer height; private long previousSampleNs; private long previousCount;
    private final long[] gapBuckets = new long[GAP_UPPER_NS.length + 1];
    private long positiveGapCount, minGapNs = Long.MAX_VALUE, gapTotalNs, intervalMaxNs, maxNs;
    private List<Map<String, Object>> gaps = new ArrayList<>(); private long omittedGapEvents;
    private long durationCount, durationTotalMs, durationMaxMs;

    public synchronized void observe(long monoNs, Long mediaNs, Integer w, Integer h, Integer durationMs) {
        // A gap is taken only after a callback with a positive time, and only when time moved
        // forward, so repeated or earlier timestamps add nothing to the gap figures.
        if (lastNs > 0 && monoNs > lastNs) {
            // The bucket is the first bound the gap does not exceed: a 20 ms gap passes 8.3 ms and
            // 16.7 ms and lands in bucket 2, the 25 ms bucket.
            long gap = monoNs - lastNs; int bucket = 0;
            while (bucket < GAP_UPPER_NS.length && gap > GAP_UPPER_NS[bucket]) ++bucket;
            gapBuckets[bucket]++; positiveGapCount++; gapTotalNs += gap;
            minGapNs = Math.min(minGapNs, gap); maxNs = Math.max(maxNs, gap);
            intervalMaxNs = Math.max(intervalMaxNs, gap);
            // Gaps of 100 ms or more are logged individually, at most 64 per sample interval; any
            // beyond that are only counted.
            if (gap >= 100_000_000L) {
                if (gaps.size() < 64) {
                    Map<String, Object> event = new LinkedHashMap<>();
                    event.put("startMonoNs", lastNs); event.put("endMonoNs", monoNs); event.put("gapMs", gap / 1_000_000.0);
                    event.put("previousMediaNs", lastMediaNs); event.put("mediaNs", mediaNs); gaps.add(event);
                } else omittedGapEvents++;
            }
        }
        if (count == 0) firstNs = monoNs;
        ++count; lastNs = monoNs; lastMediaNs = mediaNs;
        // The size is kept only when both dimensions are positive, so the last valid size survives
        // callbacks that lack one.
        if (w != null && h != null && w > 0 && h > 0) { width = w; height = h; }
        if (durationMs != null && durationMs >= 0) { durationCount++; durationTotalMs += durationMs; durationMaxMs = Math.max(durationMaxMs, durationMs); }
    }

    public synchronized Map<String, Object> sample(long monoNs) {
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("firstMonoNs", count == 0 ? null : firstNs);
        source.put("wholeCadenceFps", count >= 2 && lastNs > firstNs ? (count - 1) * 1_000_000_000.0 / (lastNs - firstNs) : null);
        source.put("count", count); source.put("lastMonoNs", lastNs == 0 ? null : lastNs);
        source.put("lastMediaNs", count == 0 ? null : lastMediaNs);
        source.put("width", width); source.put("height", height);
        // Frames per second since the previous sample: 60 new callbacks over 2 s gives 30. It is
        // null on the first sample or if time did not advance.
        source.put("fps", previousSampleNs == 0 || monoNs <= previousSampleNs ? null :
                (count - previousCount) * 1_000_000_000.0 / (monoNs - previousSampleNs));
        source.put("intervalCount", previousSampleNs == 0 ? null : count - previousCount);
        source.put("maxGapMs", count < 2 ? null : maxNs / 1_000_000.0);
        Map<String, Object> histogram = new LinkedHashMap<>();
        for (int i = 0; i < gapBuckets.length; ++i)
            histogram.put(i < GAP_UPPER_NS.length ? "leNs" + GAP_UPPER_NS[i] : "gtNs1000000000", gapBuckets[i]);
        source.put("positiveGapCount", positiveGapCount); source.put("gapHistogramNonCumulativeBuckets", histogram);
        source.put("minGapMs", positiveGapCount == 0 ? null : minGapNs / 1_000_000.0);
        source.put("meanGapMs", positiveGapCount == 0 ? null : gapTotalNs / 1_000_000.0 / positiveGapCount);
        source.put("intervalMaxGapMs", intervalMaxNs == 0 ? null : intervalMaxNs / 1_000_000.0);
        source.put("openGapMs", lastNs == 0 || monoNs < lastNs ? null : (monoNs - lastNs) / 1_000_000.0);
        source.put("gapEvents", gaps); source.put("omittedGapEvents", omittedGapEvents);
        source.put("callbackDurationSamples", durationCount);
        source.put("callbackMeanDurationMs", durationCount == 0 ? null : (double) durationTotalMs / durationCount);
        source.put("callbackMaxDurationMs", durationCount == 0 ? null : durationMaxMs);
        // Resetting here is what makes the interval fields cover only the time between two
        // samples.
        previousSampleNs = monoNs; previousCount = count; intervalMaxNs = 0; omittedGapEvents = 0;
        durationCount = durationTotalMs = durationMaxMs = 0; gaps = new ArrayList<>();
        return source;
    }
}
