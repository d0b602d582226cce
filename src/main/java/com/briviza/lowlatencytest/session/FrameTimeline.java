/*
 * Keeps per-frame times in a ring of SIZE slots and builds a freeze report from them. arrived
 * claims the next slot for an incoming frame and returns its index, which the caller passes to
 * ready and shown as the frame moves on. report looks at frames shown within a recent window and
 * orders them by display time. It treats each display gap above a threshold as a freeze and names
 * the step that most likely held it.
 */
package com.briviza.lowlatencytest.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Frame timeline and plain freeze report. */
final class FrameTimeline {
    static final int SIZE = 1024;  // about 34 s at 30 fps
    private final long[] inNs = new long[SIZE];
    private final long[] readyNs = new long[SIZE];
    private final long[] shownNs = new long[SIZE];
    private final long[] captureNs = new long[SIZE];
    private final int[] bytes = new int[SIZE];
    private final boolean[] key = new boolean[SIZE];
    private long count;

    synchronized int arrived(long arrivedNanos, long capturedNanos, int byteCount, boolean keyframe) {
        int slot = (int) (count++ % SIZE);
        inNs[slot] = arrivedNanos;
        captureNs[slot] = capturedNanos;
        bytes[slot] = byteCount;
        key[slot] = keyframe;
        readyNs[slot] = 0;  // so a wrapped slot cannot show the last frame's time
        shownNs[slot] = 0;
        return slot;
    }

    synchronized void ready(int slot, long readyNanos) {
        if (slot >= 0) readyNs[slot] = readyNanos;
    }

    synchronized void shown(int slot, long shownNanos) {
        // Only the first display time is kept, so repeated shown calls for one frame do not
        // shorten the gap.
        if (slot >= 0 && shownNs[slot] == 0) shownNs[slot] = shownNanos;
    }

    /** Plain statement about every freeze in the last windowMillis. */
    synchronized List<String> report(long nowNanos, long windowMillis, long thresholdMillis) {
        List<long[]> seen = new ArrayList<>();
        // Walks the newest min(count, SIZE) frames in arrival order; older ones have been
        // overwritten.
        long oldest = Math.min(count, SIZE);
        for (long n = count - oldest; n < count; n++) {
            int slot = (int) (n % SIZE);
            long at = shownNs[slot];
            // Frames never shown, or shown more than windowMillis before nowNanos, are left out.
            if (at == 0 || nowNanos - at > windowMillis * 1_000_000) continue;
            seen.add(new long[]{inNs[slot], readyNs[slot], at, captureNs[slot],
                    bytes[slot], key[slot] ? 1 : 0});
        }
        seen.sort((first, second) -> Long.compare(first[2], second[2]));
        List<String> lines = new ArrayList<>();
        long freezes = 0, worst = 0;
        List<String> details = new ArrayList<>();
        for (int i = 1; i < seen.size(); i++) {
            long[] before = seen.get(i - 1);
            long[] now = seen.get(i);
            long gapMillis = (now[2] - before[2]) / 1_000_000;
            if (gapMillis <= thresholdMillis) continue;
            freezes++;
            worst = Math.max(worst, gapMillis);
            long sending = (now[3] - before[3]) / 1_000_000;
            long network = (now[0] - before[0]) / 1_000_000;
            // -1 marks a frame with no ready time, which cause treats as unknown.
            long decoder = now[1] > 0 ? (now[1] - now[0]) / 1_000_000 : -1;
            long screen = now[1] > 0 ? (now[2] - now[1]) / 1_000_000 : -1;
            String reason = cause(gapMillis, sending, network, decoder, screen);
            // Only the first 20 freezes get a detail line, but every freeze counts toward the
            // totals and the worst gap.
            if (details.size() < 20) details.add(String.format(Locale.ROOT,
                    "  gap %d ms, %.1f s ago: PC captured %d ms apart, arrived %d ms apart, "
                            + "decoder %d ms, display %d ms, %s %d KB -> %s",
                    gapMillis, (nowNanos - now[2]) / 1e9, sending, network, decoder, screen,
                    now[5] == 1 ? "keyframe" : "frame", now[4] / 1024, reason));
        }
        lines.add(String.format(Locale.ROOT,
                "FREEZE REPORT | last %d s: %d frames shown, %d gaps over %d ms, worst %d ms",
                windowMillis / 1000, seen.size(), freezes, thresholdMillis, worst));
        lines.addAll(details);
        return lines;
    }

    static String cause(long gap, long sending, long network, long decoder, long screen) {
        // Checks run in order and the first match wins. For a 250 ms gap, capture times 240 ms
        // apart reach the 175 ms mark and blame the sender before network, decoder or display are
        // examined.
        if (sending >= gap * 0.7)
            return "the PC sent nothing new (its screen did not change or it did not capture)";
        if (network >= gap * 0.7) return "the network held it (the PC made it in time, it arrived late)";
        if (decoder >= 0 && decoder >= gap * 0.5) return "the decoder held it";
        if (screen >= 0 && screen >= gap * 0.5) return "the screen held it";
        return "spread over several steps";
    }
}
