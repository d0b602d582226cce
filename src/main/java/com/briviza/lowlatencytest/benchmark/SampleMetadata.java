/*
 * Validates a clip's sample timestamps and derives the frame period, cadence regularity, average
 * FPS and duration from them. The constructor rejects bad dimensions, fewer than two samples, a
 * non-positive declared duration, negative timestamps and duplicate timestamps. report formats
 * these values, together with the 1080p60 check, as text.
 */
package com.briviza.lowlatencytest.benchmark;

import java.util.Arrays;
import java.util.Locale;

/** Metadata derived from the selected clip's sample timestamps. */
public final class SampleMetadata {
  public final String uri;
  public final String format;
  public final int track;
  public final int width;
  public final int height;
  public final int samples;
  public final double fps;
  public final double durationSeconds;
  public final long firstPtsUs;
  public final long framePeriodUs;
  public final boolean constantCadence;
  public final Long declaredDurationUs;

  public SampleMetadata(
      String uri,
      String format,
      int track,
      int width,
      int height,
      long[] timestamps,
      Long declaredDurationUs) {
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Video has no valid encoded dimensions.");
    }
    if (timestamps.length < 2) {
      throw new IllegalArgumentException("At least two timestamped H.264 samples are required.");
    }
    if (declaredDurationUs != null && declaredDurationUs <= 0L) {
      throw new IllegalArgumentException("Video track declares an invalid duration.");
    }
    // Sorts a copy so neighbouring deltas can be taken without changing the caller's array.
    long[] sorted = timestamps.clone();
    Arrays.sort(sorted);
    if (sorted[0] < 0L) {
      throw new IllegalArgumentException("Video has negative presentation timestamps.");
    }
    long[] deltas = new long[sorted.length - 1];
    for (int i = 0; i < deltas.length; i++) {
      deltas[i] = sorted[i + 1] - sorted[i];
      if (deltas[i] <= 0L) {
        throw new IllegalArgumentException(
            "Duplicate presentation timestamps prevent reliable playback measurements.");
      }
    }
    long[] deltaSort = deltas.clone();
    Arrays.sort(deltaSort);
    // Uses the median delta as the frame period. For deltas 16666, 16667, 16667 and 16666, index 2
    // of the sorted array gives 16667, so an even count picks the upper middle.
    long period = deltaSort[deltaSort.length / 2];
    boolean regular = true;
    // The tolerance is at least 2 us or 2% of the period, so a period of 16667 us allows 333.34
    // us. Any delta outside that marks the cadence irregular.
    double tolerance = Math.max(2.0, period * 0.02);
    for (long delta : deltas) {
      if (Math.abs(delta - period) > tolerance) regular = false;
    }
    this.uri = uri;
    this.format = format;
    this.track = track;
    this.width = width;
    this.height = height;
    this.samples = sorted.length;
    this.firstPtsUs = sorted[0];
    this.framePeriodUs = period;
    this.constantCadence = regular;
    // With 61 samples from 0 to 1,000,000 us, 60 intervals give 60.0 FPS. The duration adds one
    // period for the last frame, giving (1,000,000 + 16667) / 1e6 = 1.017 s.
    this.fps = (samples - 1) * 1_000_000.0 / (sorted[samples - 1] - firstPtsUs);
    this.durationSeconds = (sorted[samples - 1] - firstPtsUs + period) / 1_000_000.0;
    this.declaredDurationUs = declaredDurationUs;
  }

  public boolean is1080p60() {
    // Requires exactly 1920x1080, a regular cadence and an average rate within 0.1 of 60.
    return width == 1920 && height == 1080 && constantCadence && Math.abs(fps - 60.0) <= .1;
  }

  public String report() {
    return String.format(
        Locale.US,
        "Source: %s\nEncoded resolution: %dx%d\nTimestamp-derived average FPS: %.3f\nRegular cadence: %s\n1080p60 source verified: %s\nSamples inspected: %d\nFirst PTS: %d us\nPTS-derived duration (last-frame duration estimated): %.3f s\nTrack duration: %s\nCodec format: %s",
        uri,
        width,
        height,
        fps,
        constantCadence,
        is1080p60(),
        samples,
        firstPtsUs,
        durationSeconds,
        declaredDurationUs == null ? "Unavailable" : String.format(Locale.US, "%.3f s", declaredDurationUs / 1_000_000.0),
        format);
  }
}
