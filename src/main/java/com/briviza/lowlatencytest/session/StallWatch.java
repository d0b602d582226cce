package com.briviza.lowlatencytest.session;

/** Detects a receiver whose decoded frames are stuck while packets keep arriving. */
final class StallWatch {
    static final long STUCK_MS = 300;
    private static final long ENOUGH_PACKETS = 5;
    static final long MIN_GAP_MS = 1000;

    private long lastDecoded = -1, decodedAt;
    private long packetsAtFrame, lostAtFrame;
    /**
     * Starts so far back that the first check is not throttled and nowMs - askedAt does not
     * overflow.
     */
    private long askedAt = Long.MIN_VALUE / 2;

    /** True once the decoded count has not moved for {@link #STUCK_MS}. */
    boolean suspicious(long nowMs, long framesDecoded) {
        // Any change counts as progress, even a decrease. It also clears the packet baseline for
        // check.
        if (framesDecoded != lastDecoded) {
            lastDecoded = framesDecoded;
            decodedAt = nowMs;
            packetsAtFrame = -1;
            return false;
        }
        return nowMs - decodedAt >= STUCK_MS;
    }

    /**
     * Packets lost since the current frame, once enough packets have passed and at least
     * {@link #MIN_GAP_MS} since the last ask; otherwise -1.
     */
    long check(long nowMs, long packetsReceived, long packetsLost) {
        // The first check after a frame change records the baseline counters.
        if (packetsAtFrame < 0) {
            packetsAtFrame = packetsReceived;
            lostAtFrame = packetsLost;
        }
        long received = packetsReceived - packetsAtFrame;
        long lost = packetsLost - lostAtFrame;
        // Needs at least 5 packets, received plus lost, since that frame. Example: 3 received and
        // 1 lost gives -1.
        if (received + lost < ENOUGH_PACKETS) return -1;
        if (nowMs - askedAt < MIN_GAP_MS) return -1;
        askedAt = nowMs;
        // askedAt moves only when a value is returned. A lost counter that moved back reports 0.
        return Math.max(0, lost);
    }
}
