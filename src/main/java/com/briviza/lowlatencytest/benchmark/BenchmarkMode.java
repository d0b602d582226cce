/*
 * Defines run lengths in seconds and clamps them to the source clip's duration, refusing sustained
 * runs for shorter clips.
 */
package com.briviza.lowlatencytest.benchmark;

/** User-selectable benchmark modes. */
public enum BenchmarkMode {
  REALTIME(60),
  /** Five minutes. Shorter clips are rejected. */
  SUSTAINED(300);

  public final int seconds;
  BenchmarkMode(int seconds) { this.seconds = seconds; }

  public double durationSeconds(SampleMetadata source) {
    // A 0.001 s allowance accepts a clip measured at 299.9995 s.
    if (this == SUSTAINED && source.durationSeconds + .001 < seconds) {
      throw new IllegalArgumentException(
          "Sustained mode needs at least 300 seconds of source video. Select a full-length clip; short files are never looped.");
    }
    return Math.min(seconds, source.durationSeconds);
  }
}
