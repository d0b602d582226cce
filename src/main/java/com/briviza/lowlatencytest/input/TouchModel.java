package com.briviza.lowlatencytest.input;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/** Pure state machine behind {@link TouchController}: per-pointer map (pointer id to contact id
 *  + last normalized point), a small bounded set of recently ended contacts, repetition of a
 *  cancel, and serialization of the touch state message.
 *
 *  <p>All coordinates here are the NORMALIZED [0,65535] values the host consumes; the model
 *  only uses device pixels for the touch-slop test. Contact ids count up from 1 and wrap back
 *  to 1 after {@link #MAX_ID}.
 */
public final class TouchModel {

    public static final String STRUCTURE = "briviza-touch-v1";

    public static final int MAX_FINGERS = 10;
    /**
     * Contact ids run from 1 to 65535 and then return to 1. Id 0 is never issued.
     */
    public static final int MAX_ID = 65535;
    /** Offset added to the sequence number to form the request id. */
    public static final long ID_BASE = 5000000000L;

    /**
     * An ended contact is repeated for at most 150 ms, and at most 4 are kept.
     */
    public static final long ENDED_KEEP_MS = 150;
    public static final int MAX_ENDED = 4;
    /**
     * After a cancel, the flag "c":1 appears in the next three messages.
     */
    static final int CANCEL_REPEATS = 3;

    /** Coordinate mapper supplied by the caller (view pixels to normalized frame). {@code clamped}
     *  selects edge-clamping (MOVE/UP) over rejection (DOWN). */
    public interface Mapper {
        /** {nx, ny} in the wire's normalised [0,65535] space, or null if rejected. */
        int[] map(float x, float y, boolean clamped);
    }

    private static final class Finger {
        final int id;
        final float startX, startY;
        int nx, ny;
        boolean moved;
        Finger(int id, int nx, int ny, float sx, float sy) {
            this.id = id; this.nx = nx; this.ny = ny; this.startX = sx; this.startY = sy;
        }
    }

    private final float slopPx;
    private final Map<Integer, Finger> byPointer = new LinkedHashMap<>();
    // id, nx, ny, moved(0/1), up time
    private final ArrayDeque<long[]> ended = new ArrayDeque<>();
    private int cancelRepeats;
    public TouchModel(float slopPx) { this.slopPx = slopPx; }
    private int lastId;


    private int nextId() {
        lastId = lastId < MAX_ID ? lastId + 1 : 1;
        return lastId;
    }

    public boolean down(int pid, float x, float y, Mapper m) {
        // An eleventh finger or a pointer id already held is ignored. Returning false means
        // nothing is sent.
        if (byPointer.size() >= MAX_FINGERS || byPointer.containsKey(pid)) return false;
        int[] p = m.map(x, y, false); // outside the image: rejected, never clamped
        if (p == null) return false;
        byPointer.put(pid, new Finger(nextId(), p[0], p[1], x, y));
        return true;
    }

    /** True iff the NORMALIZED position changed (jitter that rounds equal is elided). */
    public boolean move(int pid, float x, float y, Mapper m) {
        Finger f = byPointer.get(pid);
        if (f == null) return false;
        // Once past the slop, a finger stays marked moved for the rest of its life.
        if (!f.moved && Math.hypot(x - f.startX, y - f.startY) > slopPx) f.moved = true;
        if (!f.moved) return false; // within slop: the position stays at the down point
        int[] p = m.map(x, y, true); // an active pointer slides along the edges, never rejects
        // A null mapping, such as an unknown frame, keeps the last known position.
        if (p == null || (p[0] == f.nx && p[1] == f.ny)) return false;
        f.nx = p[0];
        f.ny = p[1];
        return true;
    }

    public boolean up(int pid, float x, float y, Mapper m, long now) {
        Finger f = byPointer.remove(pid);
        if (f == null) return false;
        // A finger that only passes the slop at lift-off is still reported as moved, with its up
        // position.
        if (!f.moved && Math.hypot(x - f.startX, y - f.startY) > slopPx) f.moved = true;
        if (f.moved) {
            int[] p = m.map(x, y, true); // clamped to the image
            if (p != null) {
                f.nx = p[0];
                f.ny = p[1];
            }
        }
        // The "em" value is 1 when the finger moved, so an unmoved contact reads as a tap at its
        // down point.
        ended.addLast(new long[]{f.id, f.nx, f.ny, f.moved ? 1 : 0, now});
        while (ended.size() > MAX_ENDED) ended.removeFirst();
        return true;
    }

    /** Cancel releases every live contact immediately and repeats the cancel flag. */
    public boolean cancelAll() {
        // Cancelling with no live contacts sets no repeats and returns false, so nothing is sent.
        // Ended contacts are kept either way.
        boolean had = !byPointer.isEmpty();
        if (had) cancelRepeats = CANCEL_REPEATS;
        byPointer.clear();
        return had;
    }

    public boolean active() { return !byPointer.isEmpty(); }
    public int fingers() { return byPointer.size(); }

    public boolean pendingEnd(long now) {
        prune(now);
        return !ended.isEmpty() || cancelRepeats > 0;
    }

    private void prune(long now) {
        while (!ended.isEmpty() && now - ended.peekFirst()[4] > ENDED_KEEP_MS) ended.removeFirst();
    }

    /** The customUpstreamEvent message. Held contacts always carry absolute state; ended contacts
     *  remain for {@link #ENDED_KEEP_MS}. */
    public String message(long seq, long sentMs, long nowMs) {
        prune(nowMs);
        // This is only a capacity estimate and does not limit the message size.
        StringBuilder b = new StringBuilder(160 + byPointer.size() * 48 + ended.size() * 64);
        b.append("{\"id\":").append(ID_BASE + seq)
                .append(",\"request\":{\"type\":\"customUpstreamEvent\",")
                .append("\"structureName\":\"").append(STRUCTURE).append("\",")
                .append("\"structure\":{\"v\":1,\"kind\":\"state\",\"seq\":").append(seq)
                .append(",\"sentMs\":").append(Math.max(0L, sentMs))
                .append(",\"n\":").append(byPointer.size());
        int n = 0;
        // Slots follow down order and are renumbered in every message. A contact is identified by
        // its "i" value, not by its slot.
        for (Finger f : byPointer.values()) {
            b.append(",\"i").append(n).append("\":").append(f.id)
                    .append(",\"x").append(n).append("\":").append(f.nx)
                    .append(",\"y").append(n).append("\":").append(f.ny);
            n++;
        }
        if (!ended.isEmpty()) {
            b.append(",\"e\":").append(ended.size());
            int e = 0;
            for (long[] s : ended) {
                b.append(",\"ei").append(e).append("\":").append(s[0])
                        .append(",\"ex").append(e).append("\":").append(s[1])
                        .append(",\"ey").append(e).append("\":").append(s[2])
                        .append(",\"em").append(e).append("\":").append(s[3]);
                e++;
            }
        }
        // Each call uses one repeat, so three messages after a cancel carry "c":1 and later ones
        // carry "c":0.
        b.append(",\"c\":").append(cancelRepeats > 0 ? 1 : 0);
        if (cancelRepeats > 0) cancelRepeats--;
        return b.append("}}}").toString();
    }

}
