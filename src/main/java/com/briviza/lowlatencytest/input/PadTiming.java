package com.briviza.lowlatencytest.input;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects per-frame input-timing samples on one device clock:
 *
 * <li>{@code touchMs} — the finger event;
 * <li>{@code sendMs} — when the frame was sent;
 * <li>{@code ackMs} — when that numbered frame was acked (-1 if never).
 *
 * {@code sendMs − touchMs} is the finger-to-wire lag; {@code ackMs − sendMs}
 * the round trip. MAX_PENDING bounds a silent ack path.
 */
public final class PadTiming {
    private static final class Rec { final long seq, touchMs, sendMs; long ackMs = -1; Rec(long q, long t, long s) { seq = q; touchMs = t; sendMs = s; } }

    /** Bound on unlogged frames; the oldest is dropped beyond it. */
    public static final int MAX_PENDING = 4000;

    /**
     * Insertion order makes the first key the oldest frame. Both eviction in sent() and the order
     * of drain() rely on this.
     */
    private final LinkedHashMap<Long, Rec> pending = new LinkedHashMap<>();
    private final ArrayDeque<long[]> recent = new ArrayDeque<>();   // {ack clock, ackMs-sendMs}
    private long dropped;

    /** A frame just left for the wire. */
    public void sent(long seq, long touchMs, long sendMs) {
        // At MAX_PENDING the oldest frame is evicted and counted, even when seq is already
        // present.
        if (pending.size() >= MAX_PENDING) { pending.remove(pending.keySet().iterator().next()); dropped++; }
        // Re-sending an existing seq replaces its record but keeps its original place in the
        // order.
        pending.put(seq, new Rec(seq, touchMs, sendMs));
    }

    /** That frame was acked at {@code ackMs}. */
    public void acked(long seq, long ackMs) {
        Rec r = pending.get(seq);
        // An ack for a frame already evicted or drained finds no record and is ignored.
        if (r == null || r.ackMs >= 0) return;                       // unknown, or a duplicate arrival
        r.ackMs = ackMs;
        recent.addLast(new long[]{ackMs, ackMs - r.sendMs});
        // Only the latest 600 acks feed the percentile.
        if (recent.size() > 600) recent.removeFirst();
    }

    /** p90 of the ack lags whose ack arrived within {@code windowMs} of {@code nowMs},
     *  or null if there are none. */
    public Double recentP90(long nowMs, long windowMs) {
        while (!recent.isEmpty() && nowMs - recent.peekFirst()[0] > windowMs) recent.removeFirst();
        // Pruning stops at the first entry inside the window, so entries are expected in ack-time
        // order. Removed entries stay gone for later calls with a wider window.
        if (recent.isEmpty()) return null;
        long[] v = new long[recent.size()]; int i = 0;
        for (long[] s : recent) v[i++] = s[1];
        Arrays.sort(v);
        // Index round((n-1)*0.9): with 11 lags it picks v[9], with one lag v[0].
        return (double) v[Math.min(v.length - 1, (int) Math.round((v.length - 1) * 0.9))];
    }

    /** The pad-timing event: the acked frames and those unacked for longer than
     *  {@link #ACK_WAIT_MS} (or every pending frame when {@code includePending}),
     *  oldest-first, plus the dropped count. Null when there is nothing to report. */
    public Map<String, Object> drain(long nowDrain, boolean includePending) {
        List<Long> seq = new ArrayList<>(), t = new ArrayList<>(), s = new ArrayList<>(), a = new ArrayList<>();
        Iterator<Rec> it = pending.values().iterator();
        while (it.hasNext()) {
            Rec r = it.next();
            // Acked frames always drain. An unacked one stays until more than ACK_WAIT_MS has
            // passed since its send.
            if (!includePending && r.ackMs < 0 && nowDrain - r.sendMs <= ACK_WAIT_MS) continue;   // still waiting for its ack
            // The four lists stay index-aligned; an unacked frame reports ackMs -1.
            seq.add(r.seq); t.add(r.touchMs); s.add(r.sendMs); a.add(r.ackMs); it.remove();
        }
        // A report is still made when only evictions happened, so the dropped count reaches the
        // log.
        if (seq.isEmpty() && dropped == 0) return null;
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("event", "pad-timing"); ev.put("seqs", seq); ev.put("touchMs", t);
        ev.put("sendMs", s); ev.put("ackMs", a); ev.put("dropped", dropped);
        // The count restarts after each report.
        dropped = 0;
        return ev;
    }

    /** How long an unacked frame is kept back from {@link #drain} before being logged without an ack. */
    public static final long ACK_WAIT_MS = 2_000;

    /** Frames still waiting to be logged. */
    public int pendingCount() { return pending.size(); }
}
