/*
 * Accumulates decoder benchmark timings reported from separate callbacks and turns them into text
 * summaries. Each submission records its presentation time with a submit time, and the matching
 * output removes that entry to measure queue delay while also tracking the spacing between
 * outputs. Release and render calls count surface releases and late releases, and track the span
 * of render callbacks. Every method is synchronized on the instance, so recording and reading
 * threads share one view of the collections and counters. started sets the playback origin that
 * liveSummary and report measure elapsed time from, and until it is called those figures read as
 * Unavailable.
 */
package com.briviza.lowlatencytest.benchmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Thread-safe accumulator. Decoding and rendering may use different threads. */
public final class BenchmarkMeasurements {
  /**
   * Maps presentation time in microseconds to submit nanoTime. An entry leaves only when an output
   * with the same ptsUs arrives, so a duplicate ptsUs overwrites the earlier submit time and
   * unmatched entries stay.
   */
  private final Map<Long, Long> queued = new HashMap<>();
  private final List<Double> queueDelaysMs = new ArrayList<>();
  private final List<Double> outputIntervalsMs = new ArrayList<>();
  private final List<Long> releases = new ArrayList<>();
  private Double startupMs;
  private long playbackStartNs;
  private int submitted;
  private int outputs;
  private int late;
  private int outputGaps;
  private int callbacks;
  /**
   * A value of -1 means no output or render timestamp has been seen yet.
   */
  private long previousOutput = -1L;
  private long firstRender = -1L;
  private long lastRender = -1L;

  public synchronized void started(long playbackStartNs, double startupMs) {
    this.playbackStartNs = playbackStartNs;
    this.startupMs = startupMs;
  }

  public synchronized void submitted(long ptsUs, long submitNs) {
    submitted++;
    queued.put(ptsUs, submitNs);
  }

  public synchronized boolean hasQueued(long ptsUs) {
    return queued.containsKey(ptsUs);
  }

  public synchronized void output(long ptsUs, long outputNs) {
    outputs++;
    Long q = queued.remove(ptsUs);
    // No delay is recorded without a matching submission, or when the output time precedes the
    // submit time.
    if (q != null && outputNs >= q) {
      queueDelaysMs.add((outputNs - q) / 1_000_000.0);
    }
    // Outputs at 1,000,000,000 ns and 1,300,000,000 ns give a 300 ms interval, which is stored and
    // also counted as a gap above 250 ms.
    if (previousOutput >= 0L && outputNs >= previousOutput) {
      double gap = (outputNs - previousOutput) / 1_000_000.0;
      outputIntervalsMs.add(gap);
      if (gap > 250.0) {
        outputGaps++;
      }
    }
    previousOutput = outputNs;
  }

  public synchronized void released(long releaseNs, long presentationNs, long lateThresholdNs) {
    releases.add(releaseNs);
    // With a threshold of 16,666,667 ns, a release 20 ms after its presentation time counts as
    // late.
    if (releaseNs - presentationNs > lateThresholdNs) {
      late++;
    }
  }

  public synchronized void rendered(long timestampNs) {
    callbacks++;
    // Keeping the minimum and maximum separately lets out-of-order callbacks still widen the
    // observed span.
    if (firstRender < 0L || timestampNs < firstRender) {
      firstRender = timestampNs;
    }
    if (timestampNs > lastRender) {
      lastRender = timestampNs;
    }
  }

  public synchronized int outputs() {
    return outputs;
  }

  public synchronized String liveSummary(long nowNs) {
    // A start time of zero is treated as not started, and a negative difference is clamped to zero
    // seconds.
    double elapsed = playbackStartNs == 0L ? 0.0 : Math.max(0.0, (nowNs - playbackStartNs) / 1_000_000_000.0);
    return "Submitted: " + submitted + " | Decoded: " + outputs
        + " | Surface releases: " + releases.size()
        + "\nSurface-release FPS: " + (elapsed > 0.0 ? number(releases.size() / elapsed) : "Unavailable")
        + " | Elapsed: " + (playbackStartNs == 0L ? "Unavailable" : number(elapsed) + " s");
  }

  public synchronized String report(long nowNs, boolean keepShortSamples) {
    double elapsed = playbackStartNs == 0L ? 0.0 : Math.max(0.0, (nowNs - playbackStartNs) / 1_000_000_000.0);
    StringBuilder out = new StringBuilder();
    out.append("Decoder startup (create/configure/start): ")
        .append(startupMs == null ? "Unavailable" : number(startupMs) + " ms");
    out.append("\nMeasured playback elapsed: ").append(playbackStartNs == 0L ? "Unavailable" : number(elapsed) + " s");
    out.append("\nSubmitted encoded samples: ").append(submitted);
    out.append("\nDecoded output frames: ").append(outputs);
    out.append("\nReleased to Surface: ").append(releases.size());
    out.append("\nPlayback FPS (Surface release cadence proxy): ")
        .append(elapsed > 0.0 ? number(releases.size() / elapsed) : "Unavailable");
    // The window uses whole elapsed seconds, so 5.7 s elapsed counts releases in [start + 4 s,
    // start + 5 s) and reports that count as FPS.
    if (!keepShortSamples && elapsed >= 1.0) {
      long lastStart = playbackStartNs + (long) elapsed * 1_000_000_000L - 1_000_000_000L;
      long lastEnd = playbackStartNs + (long) elapsed * 1_000_000_000L;
      int steady = 0;
      for (long t : releases) {
        if (t >= lastStart && t < lastEnd) {
          steady++;
        }
      }
      out.append("\nLast complete one-second Surface-release FPS: ").append(steady);
    }
    out.append("\nLate release calls (> one source frame period or 10 ms): ").append(startupMs == null ? "Unavailable" : late);
    out.append("\nOutput availability gaps >250 ms: ").append(outputs < 2 ? "Unavailable" : outputGaps);
    out.append("\nFrame-output intervals: ").append(distribution(outputIntervalsMs));
    out.append("\nInput queue -> output available (includes queueing): ").append(distribution(queueDelaysMs));
    out.append("\nFrame-render callback observations: ").append(startupMs == null ? "Unavailable" : callbacks);
    // Uses callbacks minus one intervals over the span, so 61 callbacks spread over 1,000,000,000
    // ns give 60 FPS.
    out.append("\nObserved callback cadence: ").append(callbacks > 1 && lastRender > firstRender
        ? number((callbacks - 1) * 1_000_000_000.0 / (lastRender - firstRender)) + " FPS (observed subset)"
        : "Unavailable");
    out.append("\nDropped frames: Unavailable (missing callbacks are not drops)");
    out.append("\nDisplayed freezes: Unavailable (output gaps above are only decoder observations)");
    out.append("\nGlass-to-glass latency: Unavailable (offline file test)");
    if (keepShortSamples && elapsed > 0.0) {
      out.append("\nOne-second Surface-release FPS [start second: FPS; last interval may be partial]:\n");
      // Rounds elapsed up, so 2.5 s gives three buckets and the last one divides its count by 0.5.
      // Releases before start fall into bucket 0, and releases past the last bucket are ignored.
      int buckets = Math.max(1, (int) Math.ceil(elapsed));
      int[] counts = new int[buckets];
      for (long t : releases) {
        int index = (int) Math.max(0L, (t - playbackStartNs) / 1_000_000_000L);
        if (index < buckets) {
          counts[index]++;
        }
      }
      for (int i = 0; i < buckets; i++) {
        double bucketElapsed = Math.min(1.0, elapsed - i);
        out.append(i).append(": ").append(number(counts[i] / bucketElapsed));
        if (bucketElapsed < 1.0) {
          out.append(" (partial ").append(number(bucketElapsed)).append(" s)");
        }
        // Six buckets are placed on each line.
        out.append(i % 6 == 5 ? "\n" : " | ");
      }
    }
    return out.toString();
  }

  static String number(double value) {
    return String.format(Locale.US, "%.3f", value);
  }

  /**
   * Nearest-rank percentile over values already sorted ascending. With n=10 and 0.95, ceil(9.5)-1
   * selects index 9, the largest value. The index is clamped into range, and an empty array
   * returns NaN.
   */
  public static double percentile(double[] sortedValues, double fraction) {
    if (sortedValues.length == 0) return Double.NaN;
    int index = (int) Math.ceil(fraction * sortedValues.length) - 1;
    return sortedValues[Math.max(0, Math.min(sortedValues.length - 1, index))];
  }

  /**
   * Returns mean, nearest-rank percentiles, max and population standard deviation, which divides
   * by n rather than n-1.
   */
  private static String distribution(List<Double> values) {
    if (values.isEmpty()) return "Unavailable";
    double[] sorted = new double[values.size()];
    double sum = 0.0;
    for (int i = 0; i < sorted.length; i++) {
      sorted[i] = values.get(i);
      sum += sorted[i];
    }
    Arrays.sort(sorted);
    double mean = sum / sorted.length;
    double variance = 0.0;
    for (double v : sorted) {
      variance += (v - mean) * (v - mean);
    }
    return "n=" + sorted.length
        + ", mean " + number(mean)
        + ", p50 " + number(percentile(sorted, .50))
        + ", p95 " + number(percentile(sorted, .95))
        + ", p99 " + number(percentile(sorted, .99))
        + ", max " + number(sorted[sorted.length - 1])
        + ", SD " + number(Math.sqrt(variance / sorted.length)) + " ms";
  }
}
