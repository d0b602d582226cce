package com.briviza.lowlatencytest.session;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Adjusts the internet bitrate. Queue delay comes from fast pings or the
 * connection RTT, measured against the lowest delay seen recently. Queue
 * delay and loss cut the bitrate; a clean path lets it climb up to the
 * configured maximum.
 */
public final class BitrateControl {
    public static final long START_BPS = 2_000_000;
    public static final long MIN_BPS = 500_000;

    static final long BASE_WINDOW_MS = 15_000;
    static final double QUEUE_GROWS_MS = 20;
    static final double QUEUE_BUSY_MS = 30;
    static final double QUEUE_DROP_MS = 60;
    static final double QUEUE_STRONG_MS = 200;
    static final double LOSS_BUSY = 3;
    static final double LOSS_DROP = 10;
    static final long CLIMB_AFTER_DROP_MS = 1000;
    static final long DROP_GAP_MS = 800;
    static final int RECENT = 3;
    static final long FAST_PINGS_FRESH_MS = 3_000;
    /** After a queue cut, a further queue cut within this time needs the
        queue to have grown further. */
    static final long DRAIN_MS = 3_000;

    private final long maxBps;
    private long target;
    private boolean lowFps;
    private boolean startup = true;
    private double capacityBps;
    private final ArrayDeque<double[]> window = new ArrayDeque<>();
    private final double[] recent = new double[RECENT];
    private int recentNext;
    private int recentCount;
    private double queueMs;
    /**
     * Far in the past so the first drop or climb is never held back, without overflow in nowMs
     * minus this value.
     */
    private long lastDropMs = Long.MIN_VALUE / 4;
    private long lastFastPingMs = Long.MIN_VALUE / 4;
    private double pingMin = Double.MAX_VALUE;
    private double pingMax;
    private double pingSum;
    private int pingCount;
    private Double receivedBps;
    private double repairShare;
    /** One unanswered stretch causes at most one cut until the next answer. */
    private boolean stallDropped;
    /** Queue delay at the latest queue cut. Within DRAIN_MS another cut
        needs QUEUE_GROWS_MS more than this. */
    private double queueAtDrop;
    public String lastReason = "start";

    public BitrateControl(long maxBitrateBps) {
        // The ceiling is never below MIN_BPS. With a ceiling under 1.5 Mbit/s the start target is
        // low enough for 30 fps.
        maxBps = Math.max(MIN_BPS, maxBitrateBps);
        target = Math.min(START_BPS, maxBps);
        lowFps = target < 1_500_000;
    }

    public long target() { return target; }
    public int fps() { return lowFps ? 30 : 60; }
    public boolean starting() { return startup; }
    public double queueMs() { return queueMs; }

    /** One fast-ping answer. The lowest delay in the window is the path's
        base; the median of the latest answers above it is queue delay. */
    public boolean ping(double delayMs, long nowMs) {
        // Rejects zero, negative and NaN delays.
        if (!(delayMs > 0)) return false;
        lastFastPingMs = nowMs;
        // Any answer re-arms the one cut per silent stretch.
        stallDropped = false;
        pingMin = Math.min(pingMin, delayMs);
        pingMax = Math.max(pingMax, delayMs);
        pingSum += delayMs;
        pingCount++;
        return sample(delayMs, nowMs);
    }

    /** No answer has arrived for a while. Only with a known base delay is
        this treated as queue delay. */
    public boolean unanswered(double stalledMs, long nowMs) {
        double base = base();
        // MAX_VALUE means the window holds no delay samples yet.
        if (stallDropped || base == Double.MAX_VALUE || !(stalledMs > 0)) {
            return false;
        }
        // For example, 150 ms of silence over a 40 ms base is 110 ms of queue, which is at or
        // above QUEUE_DROP_MS.
        double queue = stalledMs - base;
        // Below the drop level the silence says nothing yet.
        if (queue < QUEUE_DROP_MS) {
            return false;
        }
        queueMs = Math.max(queueMs, queue);
        boolean dropped = queueDrop(queue, nowMs, "no answer for " + Math.round(stalledMs) + " ms");
        // One silent stretch becomes at most one cut.
        if (lastDropMs == nowMs) {
            stallDropped = true;
        }
        return dropped;
    }

    public boolean second(Double loss, Double rtt, Double videoBps, double repairFactor, long nowMs) {
        long beforeTarget = target;
        int beforeFps = fps();
        receivedBps = videoBps;
        repairShare = Math.max(0, repairFactor);
        // The connection RTT feeds the window only when fast pings are older than
        // FAST_PINGS_FRESH_MS.
        if (nowMs - lastFastPingMs > FAST_PINGS_FRESH_MS && rtt != null && rtt > 0) {
            sample(rtt, nowMs);
        }
        double lossPct = loss == null ? 0 : loss;
        if (lossPct >= LOSS_DROP) {
            // Loss of 10% gives 0.95 and 40% gives 0.8. The factor never goes below 0.5.
            boolean dropped = drop(Math.max(0.5, 1.0 - lossPct * 0.5 / 100.0),
                    nowMs, "loss " + Math.round(lossPct) + "%", false);
            if (dropped || lastDropMs == nowMs) {
                // After a loss cut, the next queue cut is judged afresh.
                queueAtDrop = 0;
            }
        } else if (lossPct >= LOSS_BUSY) {
            // At this loss the target holds. The reason changes only after DROP_GAP_MS, so a
            // recent cut's reason stays visible.
            if (nowMs - lastDropMs >= DROP_GAP_MS) {
                lastReason = "loss " + Math.round(lossPct) + "%, holding";
            }
        } else if (queueMs >= QUEUE_BUSY_MS) {
            if (nowMs - lastDropMs >= DROP_GAP_MS) {
                lastReason = "busy";
            }
        } else if (nowMs - lastDropMs >= CLIMB_AFTER_DROP_MS) {
            climb();
        }
        updateFps();
        return target != beforeTarget || fps() != beforeFps;
    }

    private boolean sample(double delayMs, long nowMs) {
        window.addLast(new double[] {nowMs, delayMs});
        // Keeps samples from the last BASE_WINDOW_MS; the newest sample is always kept.
        while (!window.isEmpty() && window.peekFirst()[0] < nowMs - BASE_WINDOW_MS) {
            window.removeFirst();
        }
        recent[recentNext] = delayMs;
        recentNext = (recentNext + 1) % RECENT;
        recentCount = Math.min(recentCount + 1, RECENT);
        // Median of the last three delays minus the base, never negative. With delays 40, 45, 120
        // and a 38 ms base, the queue is 7 ms.
        queueMs = Math.max(0, median() - base());
        if (queueMs >= QUEUE_DROP_MS) {
            return queueDrop(queueMs, nowMs, "queue +" + Math.round(queueMs) + " ms");
        }
        return false;
    }

    private boolean queueDrop(double queue, long nowMs, String reason) {
        // Within DRAIN_MS of a queue cut made at 80 ms of queue, another cut needs at least 100
        // ms.
        if (nowMs - lastDropMs < DRAIN_MS
                && queue < queueAtDrop + QUEUE_GROWS_MS) {
            return false;
        }
        // A queue of 200 ms or more cuts to 70%; anything less cuts to 85%.
        boolean dropped = drop(queue >= QUEUE_STRONG_MS ? 0.7 : 0.85, nowMs, reason, true);
        if (lastDropMs == nowMs) {
            queueAtDrop = queue;
        }
        return dropped;
    }

    private double base() {
        double low = Double.MAX_VALUE;
        for (double[] sample : window) low = Math.min(low, sample[1]);
        return low;
    }

    private double median() {
        // With two samples the ring has filled only slots 0 and 1. With three, this is the middle
        // value.
        if (recentCount == 1) return recent[(recentNext + RECENT - 1) % RECENT];
        if (recentCount == 2) return (recent[0] + recent[1]) / 2.0;
        double a = recent[0], b = recent[1], c = recent[2];
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
    }

    /** Received video rate without repair traffic. Null when unknown or
        below half the target, where it says nothing about capacity. */
    private Double carried() {
        if (receivedBps == null || !(receivedBps > 0)) return null;
        // 3 Mbit/s received with repair factor 0.5 is 2 Mbit/s of picture.
        double picture = receivedBps / (1.0 + repairShare);
        if (!(picture >= target * 0.5)) return null;
        return picture;
    }

    private boolean drop(double factor, long nowMs, String reason, boolean cap) {
        // Cuts are at least DROP_GAP_MS apart. Skipped calls leave lastDropMs untouched.
        if (nowMs - lastDropMs < DROP_GAP_MS) return false;
        lastReason = reason;
        long next = Math.round(target * factor);
        Double carryBps = carried();
        if (cap && carryBps != null) {
            capacityBps = carryBps;
            // Reduce from measured video, not from the target.
            next = Math.min(next, Math.round(factor * carryBps));
        }
        // One cut never more than halves the target and never goes below MIN_BPS.
        long wanted = Math.max(next, target / 2);
        wanted = Math.max(MIN_BPS, wanted);
        lastDropMs = nowMs;
        // Any cut that passes the gap ends startup, even if the target stays the same.
        startup = false;
        if (wanted < target) {
            target = wanted;
            updateFps();
            return true;
        }
        return false;
    }

    private void climb() {
        if (target >= maxBps) {
            lastReason = "full";
            return;
        }
        // Don't climb while the received picture stays well below the target.
        if (receivedBps != null && receivedBps / (1.0 + repairShare) < target * 0.5) {
            lastReason = "light picture";
            return;
        }
        double factor;
        if (startup) {
            factor = 1.25;
        } else if (capacityBps <= 0 || target < capacityBps * 0.9) {
            factor = 1.15;
        } else {
            factor = 1.06;
        }
        // At startup, 2 Mbit/s becomes 2.55 Mbit/s. Steps shrink to 6% near the measured capacity,
        // and the target never passes maxBps.
        target = Math.min(maxBps, Math.round(target * factor) + 50_000);
        lastReason = startup ? "starting" : "clean";
    }

    private void updateFps() {
        // Between 1.5 and 2 Mbit/s the frame rate keeps its previous setting, so it does not flap.
        if (target < 1_500_000) lowFps = true;
        else if (target >= 2_000_000) lowFps = false;
    }

    public String text() {
        String fast = pingCount == 0
                ? "fast ping: no answers (a PC before 0J.43 uses the connection check)"
                : String.format(Locale.ROOT,
                "fast ping %.0f/%.0f/%.0f ms (%d answers, queue now %.0f ms)",
                pingMin, pingSum / pingCount, pingMax, pingCount, queueMs);
        // Ping statistics restart with each call, so every report covers only the time since the
        // previous one.
        pingMin = Double.MAX_VALUE;
        pingMax = 0;
        pingSum = 0;
        pingCount = 0;
        String received = receivedBps == null
                ? "?"
                : String.format(Locale.ROOT, "%.1f Mbit/s", receivedBps / 1_000_000.0);
        return String.format(Locale.ROOT,
                "internet bitrate %.1f of %.1f Mbit/s %d fps (%s) | %s | video received %s",
                target / 1_000_000.0, maxBps / 1_000_000.0, fps(), lastReason,
                fast, received);
    }

    /** True for a numeric address that is not private, loopback, link-local
        (169.254, fe80) or unique-local (fc00::/7). */
    public static boolean internetAddress(String address) {
        if (address == null || address.isEmpty()) return false;
        // IPv6 is judged by text prefix. "fc" and "fd" cover fc00::/7.
        if (address.indexOf(':') >= 0) {
            String value = address.toLowerCase(Locale.ROOT);
            return !value.startsWith("fe80")
                    && !value.startsWith("fc")
                    && !value.startsWith("fd")
                    && !value.equals("::1");
        }
        String[] parts = address.split("\\.");
        if (parts.length != 4) return false;
        try {
            int first = Integer.parseInt(parts[0]);
            int second = Integer.parseInt(parts[1]);
            // Only the first two octets are parsed here. 127.x, 169.254.x and 0.x are excluded.
            return !LanAddressPolicy.privateIpv4(address)
                    && first != 127
                    && !(first == 169 && second == 254)
                    && first != 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
