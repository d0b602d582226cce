package com.briviza.lowlatencytest.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds sound events in received 16-bit PCM packets. Each packet's RMS level
 * is compared against a fixed threshold. An onset is the first loud packet
 * after a long enough quiet stretch, timed at the packet level.
 */
public final class AudioOnsets {
    /** RMS level (full scale 1.0) at which a packet counts as loud. */
    public static final double THRESHOLD = 0.05;
    /** Quiet time needed before a new loud packet counts as a new event. */
    public static final long QUIET_MS = 300;
    /** Upper limit on events waiting for take(); later events are only counted. */
    private static final int MAX_PENDING = 2000;

    private final List<Long> onsets = new ArrayList<>();
    /**
     * Starts far in the past so the first loud packet counts as an onset, while nowMs minus this
     * value cannot overflow.
     */
    private long quietSinceMs = Long.MIN_VALUE / 2;
    private boolean loud;
    private int dropped;

    /**
     * Computes one RMS level per packet and records an onset only on a quiet-to-loud change after
     * at least QUIET_MS of quiet.
     */
    public void add(byte[] data, int length, long nowMs) {
        synchronized (this) {
            int samples = length / 2;
            long sum = 0;
            // An odd trailing byte is skipped here.
            for (int byteIndex = 0; byteIndex + 1 < length; byteIndex += 2) {
                // Little-endian 16-bit samples; all channels count toward the energy.
                int low = data[byteIndex] & 0xff;
                int high = data[byteIndex + 1];
                long sample = (short) ((high << 8) | low);
                sum += sample * sample;
            }
            // A packet with no whole sample counts as quiet. A constant sample of 1638 gives about
            // 1638 / 32768 = 0.05, which is just loud.
            double rms = samples == 0 ? 0 : Math.sqrt((double) sum / samples) / 32768.0;
            if (rms >= THRESHOLD) {
                if (!this.loud && nowMs - quietSinceMs >= QUIET_MS) {
                    if (onsets.size() < MAX_PENDING) {
                        onsets.add(nowMs);
                    } else {
                        dropped++;
                    }
                }
                this.loud = true;
            } else {
                if (this.loud) {
                    // Only the loud-to-quiet edge sets the time, so a long quiet stretch keeps its
                    // start.
                    quietSinceMs = nowMs;
                }
                this.loud = false;
            }
        }
    }

    /** Returns all pending events and clears them. */
    public synchronized List<Long> take() {
        List<Long> copy = new ArrayList<>(onsets);
        onsets.clear();
        return copy;
    }

    /**
     * Counts onsets lost while MAX_PENDING were waiting; it is never reset.
     */
    public synchronized int dropped() {
        return dropped;
    }
}
