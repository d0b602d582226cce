package com.briviza.lowlatencytest.input;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Absolute mouse input over the control channel: tap = click, touch-and-hold =
 * right click, drag = button-held move, one-finger scroll = wheel deltas.
 * Coordinates are mapped from the view into the frame's image; touches outside
 * it are rejected locally and nothing is sent. Drag moves are throttled to one
 * per 16 ms and repeated as a keep-alive while dragging.
 *
 * Safety:
 *   - OFF by default; enabling requires a successful enable send.
 *   - Disable on: toggle off, channel not open, forceOff().
 */
public final class MouseController implements MouseGestureMachine.Sink {

    public static final long DOUBLE_TAP_MS = 400;
    public static final long HOLD_MS = 500;
    public static final long TWO_TAP_MAX_MS = 350;
    public static final long MOVE_INTERVAL_MS = 16;   // 60 Hz throttle
    public static final long KEEPALIVE_MS = 1000;     // while dragging
    // Scroll speed multipliers, stepped through by cycleScrollSensitivity().
    public static final float[] SCROLL_SENSITIVITY = {0.5f, 1.0f, 1.5f, 2.0f, 3.0f};
    public static final float SCROLL_UNITS_PER_DP = 6f;

    private final View view;
    private final TapClickController.Transport transport;
    private final TapClickController.Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MouseGestureMachine machine;

    private boolean enabled;
    private long seq;

    // scroll: latest touch position and whether a flush is already scheduled
    private float scrollX, scrollY;
    private boolean scrollPending;
    // display density, used to convert scroll deltas from px to dp
    private float density = 1f;
    private int sensitivityIndex = 1; // start at "normal"
    // banks scroll in wheel units; drained into wheelDelta messages
    private final ScrollAccumulator scrollAccum = new ScrollAccumulator();
    private final Runnable scrollFlush = () -> flushScroll(false);
    // move/drag: coalesce to latest point per tick
    private int lastNx = -1, lastNy = -1; // latest normalized sent (keepAlive)
    private String pendingKind;
    private int pendingNx, pendingNy;
    private boolean dragActive;

    // status / counters
    private long scrollUnitsSent;
    private int scrollMessages;
    private final Map<String, Integer> sentByKind = new LinkedHashMap<>();
    private int acked, ackErrors, rejectedLocal, sendFailures;
    private String lastError, remoteDisable = "";
    // seq -> [sendUptimeMs], used to measure ack latency. Insertion-ordered and
    // capped at 512 entries so sends that are never acked cannot pile up.
    private final LinkedHashMap<Long, long[]> pending =
            new LinkedHashMap<Long, long[]>(64, 0.75f, false) {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, long[]> e) {
                    return size() > 512;
                }
            };
    // seq of the disable sent by forceOff() that is still awaiting its ack. -1 = none.
    private long pendingDisableSeq = -1;
    /** Age limit of the (ack time, ack latency) samples used by controlsRoundTripP90(). */
    private static final long CONTROLS_RTT_WINDOW_MS = 2000;
    private final ArrayDeque<long[]> recentAcks = new ArrayDeque<>();
    private long lastAckLatencyMs = -1, lastSendUptime;
    private String lastAction = "";

    private final Runnable holdTick = new Runnable() {
        @Override public void run() { machine.tick(SystemClock.uptimeMillis()); }
    };
    private final Runnable flush = this::flushPending;
    private final Runnable keepAlive = new Runnable() {
        @Override public void run() {
            if (!dragActive) return;
            // Margin of 100 ms: at a tick 1000 ms after the last send, a send 900 ms old or more
            // counts as stale, so timer slack can't skip a keep-alive. A move sent 500 ms before
            // the tick holds it back until the next tick.
            if (SystemClock.uptimeMillis() - lastSendUptime >= KEEPALIVE_MS - 100
                    && lastNx >= 0) {
                send("move", lastNx, lastNy, null);
            }
            handler.postDelayed(this, KEEPALIVE_MS);
        }
    };
    public MouseController(View view, TapClickController.Transport transport, TapClickController.Listener listener) {
        this.view = view;
        this.transport = transport;
        this.listener = listener;
        // Touch slop comes from the platform; the two-finger slop is 40 dp scaled by density.
        float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        density = view.getResources().getDisplayMetrics().density;
        machine = new MouseGestureMachine(this, slop,
            40f * density,
            HOLD_MS, DOUBLE_TAP_MS, TWO_TAP_MAX_MS);
        view.setOnTouchListener((v, ev) -> onTouch(v, ev));
    }
    /** Handshake-gated enable(). Returns the resulting enabled state. */
    public boolean setEnabled(boolean on) {
        if (on == enabled) return enabled;
        if (on) {
            if (!transport.open()) { lastError = "control channel not open"; publish(); return false; }
            long s = ++seq; long t = SystemClock.uptimeMillis();
            boolean ok = transport.send(ControlMessages.enable(s, t));
            record("enable-sent", "enable", s, t, ok, null);
            // Clears the status left by an earlier forceOff(). It is shown only while disabled.
            remoteDisable = "";
            // A failed enable send leaves the controller off; record() counts the send failure.
            enabled = ok; // enabled only if the enable message was sent
            if (!ok) { lastError = "enable send failed"; }
        } else {
            // Cleared before the send so that later touches are refused at once and publish()
            // shows OFF.
            enabled = false;
            endGesture();
            long s = ++seq; long t = SystemClock.uptimeMillis();
            // With the channel closed the disable is not attempted, but record() still counts it
            // as a send failure.
            boolean ok = transport.open() && transport.send(ControlMessages.disable(s, t));
            record("disable-sent", "disable", s, t, ok, null);
        }
        publish();
        return enabled;
    }

    /** Local-safety disable with a logged reason; also sends a disable to the PC if the channel is open. */
    public void forceOff(String reason) {
        // The guard makes repeat calls idempotent. open() calls this on every closed-channel
        // check, and only the first call logs and sends a disable.
        if (enabled) {
            enabled = false;
            endGesture();
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("event", "input-forced-off"); f.put("reason", reason);
            transport.log("input", f);
            // Sent directly, not through send(), so a closed channel here cannot call back into
            // forceOff().
            if (transport.open()) {
                long s = ++seq; long t = SystemClock.uptimeMillis();
                boolean ok = transport.send(ControlMessages.disable(s, t));
                record("disable-sent", "disable", s, t, ok, null);
                // Track the disable ack so remoteDisable can report the delivery.
                if (ok) pendingDisableSeq = s;
                remoteDisable = ok ? "disable sent, awaiting ack"
                    : "disable send failed; PC fail-safe applies";
            } else {
                remoteDisable = "channel closed; PC disconnect fail-safe applies";
            }
        }
        publish();
    }
    public boolean enabled() { return enabled; }

    /** p90 of the ack round trips from the recent window, or null with no fresh samples.
     *  Prunes expired samples. */
    public Double controlsRoundTripP90() {
        long now = SystemClock.uptimeMillis();
        // Samples are pruned by ack receive time, not by send time.
        while (!recentAcks.isEmpty() && now - recentAcks.peekFirst()[0] > CONTROLS_RTT_WINDOW_MS) {
            recentAcks.removeFirst();
        }
        if (recentAcks.isEmpty()) return null;
        long[] rtts = new long[recentAcks.size()];
        int i = 0;
        for (long[] s : recentAcks) rtts[i++] = s[1];
        Arrays.sort(rtts);
        // Nearest-rank index: 10 samples give round(9 × 0.9) = 8, the 9th smallest; 1 sample gives
        // index 0.
        int idx = (int) Math.round((rtts.length - 1) * 0.9);
        return (double) rtts[Math.min(rtts.length - 1, idx)];
    }

    /** Agent ack handler. Records latency/errors. */
    public void onAck(ControlMessages.Ack ack, long rxUptimeMs) {
        // Removed whether or not the ack succeeded. Ids evicted from the 512-entry map, or never
        // tracked because the send failed, produce no latency sample.
        long[] tracked = pending.remove(ack.id);
        // seq is pre-incremented from 0, so real sends start at 1 and the -1 sentinel never
        // matches.
        if (ack.id == pendingDisableSeq) {
            // Ack of the disable sent by forceOff().
            pendingDisableSeq = -1;
            remoteDisable = ack.error == null ? "PC disable delivered (acked)"
                : "disable ack error: " + ack.error;
        }
        if (ack.error == null) acked++; else { ackErrors++; lastError = ack.error; }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", "ack"); f.put("seq", ack.id); f.put("error", ack.error);
        if (tracked != null) {
            lastAckLatencyMs = rxUptimeMs - tracked[0];
            f.put("ackLatencyMs", lastAckLatencyMs);
            recentAcks.addLast(new long[]{rxUptimeMs, lastAckLatencyMs});
            // Hard cap on samples, kept even when acks arrive faster than the 2 s window drains.
            if (recentAcks.size() > 600) recentAcks.removeFirst();
        }
        f.put("uptimeMs", rxUptimeMs);
        transport.log("input", f);
        publish();
    }

    private void endGesture() {
        handler.removeCallbacks(holdTick);
        machine.cancel();
        if (dragActive) {
            dragActive = false;
            handler.removeCallbacks(keepAlive);
        }
        pendingKind = null;
        handler.removeCallbacks(flush);
        scrollPending = false; handler.removeCallbacks(scrollFlush);
    }

    // ---- touch intake ----

    public boolean touch(View v, MotionEvent ev) {
        return enabled && onTouch(v, ev);
    }

    private boolean onTouch(View v, MotionEvent ev) {
        if (!enabled) return false;
        Unbuffered.touch(v, ev);
        int action;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: action = MotionEvent.ACTION_DOWN; break;
            case MotionEvent.ACTION_UP: action = MotionEvent.ACTION_UP; break;
            case MotionEvent.ACTION_MOVE: action = MotionEvent.ACTION_MOVE; break;
            case MotionEvent.ACTION_POINTER_DOWN: action = MotionEvent.ACTION_POINTER_DOWN; break;
            case MotionEvent.ACTION_POINTER_UP: action = MotionEvent.ACTION_POINTER_UP; break;
            case MotionEvent.ACTION_CANCEL: action = MotionEvent.ACTION_CANCEL; break;
            default: action = -1; break;
        }
        // Masked actions not in the list are consumed and never reach the machine.
        if (action < 0) return true;
        int pointers = ev.getPointerCount();
        float cx = 0, cy = 0;
        // Centroid of all pointers. On POINTER_UP the lifting pointer is still counted.
        for (int i = 0; i < pointers; i++) { cx += ev.getX(i); cy += ev.getY(i); }
        cx /= pointers;
        cy /= pointers;
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(holdTick);
            // Timer for the hold deadline. It is rescheduled on every first-finger down.
            handler.postDelayed(holdTick, HOLD_MS);
        }
        machine.onEvent(action, pointers, ev.getX(0), ev.getY(0), cx, cy, ev.getEventTime());
        // A negative deadline drops the pending hold tick so it can't fire for a finished gesture.
        if (machine.nextDeadline() < 0) handler.removeCallbacks(holdTick);
        // Reports the click to accessibility services. Mouse output does not depend on it.
        if (action == MotionEvent.ACTION_UP) v.performClick(); // a11y
        return true;
    }

    // ---- machine sink ----

    @Override public void tap(float cx, float cy) { sendStrict("tap", cx, cy); }
    @Override public void rightClick(float cx, float cy) { sendStrict("rclick", cx, cy); }

    @Override public void dragStart(float cx, float cy) {
        if (sendStrict("down", cx, cy)) {
            dragActive = true;
            handler.removeCallbacks(keepAlive);
            handler.postDelayed(keepAlive, KEEPALIVE_MS);
        }
    }

    /**
     * Ignored when the drag's down was rejected or failed to send.
     */
    @Override public void dragMove(float cx, float cy) { if (dragActive) coalesce("move", cx, cy); }

    @Override public void dragEnd(float cx, float cy) {
        if (dragActive) {
            dragActive = false;
            handler.removeCallbacks(keepAlive);
            // Drops a queued move so it can't be sent after the up.
            pendingKind = null; handler.removeCallbacks(flush);
            // The release is clamped to the image so a drag that slipped into the
            // letterbox still releases the PC button.
            TapMapper.Result r = mapClamped(cx, cy);
            // With no frame to map against, the release falls back to the last sent point. -1
            // means nothing was ever sent.
            int nx = r != null ? r.nx : lastNx, ny = r != null ? r.ny : lastNy;
            if (nx >= 0) send("up", nx, ny, null);
        }
    }

    @Override public void scroll(float cx, float cy, float deltaPx) {
        scrollX = cx; scrollY = cy;
        // px -> dp (density) -> wheel units (sensitivity).
        scrollAccum.addDp(deltaPx / density, SCROLL_SENSITIVITY[sensitivityIndex] * SCROLL_UNITS_PER_DP);
        // Flush at once if nothing was sent within the last interval, otherwise
        // schedule one flush for the next tick.
        long now = SystemClock.uptimeMillis();
        if (now - lastSendUptime >= MOVE_INTERVAL_MS) {
            handler.removeCallbacks(scrollFlush);
            flushScroll(false);
        } else if (!scrollPending) {
            scrollPending = true;
            // Shares lastSendUptime with moves, so scrolls and moves together keep a 16 ms
            // spacing.
            handler.postAtTime(scrollFlush, lastSendUptime + MOVE_INTERVAL_MS);
        }
    }

    @Override public void scrollEnd() {
        handler.removeCallbacks(scrollFlush);
        flushScroll(true); // send what is left in the bank
        // Drops the fractional remainder left after the final drain.
        scrollAccum.reset();
    }

    private void flushScroll(boolean drain) {
        scrollPending = false;
        // Nothing to send until at least one whole wheel unit is banked.
        if ((int) scrollAccum.pending() == 0) return;
        TapMapper.Result r = mapStrict(scrollX, scrollY);
        // The whole bank is discarded when the latest touch lies outside the image.
        if (r == null) { reject("wheel", scrollX, scrollY); scrollAccum.reset(); return; }
        for (int units : scrollAccum.drain()) {
            // The channel may close during the drain. The rest is dropped, and open() has already
            // forced the mouse off.
            if (!open()) { scrollAccum.reset(); return; }
            long s = ++seq; long t = SystemClock.uptimeMillis();
            boolean ok = transport.send(ControlMessages.wheelDelta(
                s, t, r.nx, r.ny, Math.abs(units), units > 0));
            lastSendUptime = t;
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("delta", units); f.put("nx", r.nx); f.put("ny", r.ny); f.put("last", drain);
            record("wheel-sent", "wheel", s, t, ok, f);
            scrollMessages++;
            scrollUnitsSent += Math.abs(units);
        }
        publish();
    }

    public float cycleScrollSensitivity() {
        sensitivityIndex = (sensitivityIndex + 1) % SCROLL_SENSITIVITY.length;
        return SCROLL_SENSITIVITY[sensitivityIndex];
    }
    public float scrollSensitivity() { return SCROLL_SENSITIVITY[sensitivityIndex]; }

    // ---- plumbing ----

    private boolean open() {
        if (transport.open()) return true;
        forceOff("channel-not-open");
        return false;
    }

    private TapMapper.Result mapStrict(float cx, float cy) {
        return TapMapper.map(view.getWidth(), view.getHeight(), cx, cy,
            transport.frameWidth(), transport.frameHeight(), transport.frameRotation());
    }

    private TapMapper.Result mapClamped(float cx, float cy) {
        return TapMapper.mapClamped(view.getWidth(), view.getHeight(), cx, cy,
            transport.frameWidth(), transport.frameHeight(), transport.frameRotation());
    }

    private void reject(String kind, float cx, float cy) {
        rejectedLocal++;
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", "rejected-local"); f.put("kind", kind);
        f.put("x", cx); f.put("y", cy);
        f.put("reason", "outside-image-or-no-frame");
        transport.log("input", f);
        publish();
    }

    private boolean sendStrict(String kind, float cx, float cy) {
        TapMapper.Result r = mapStrict(cx, cy);
        if (r == null) { reject(kind, cx, cy); return false; }
        return send(kind, r.nx, r.ny, null);
    }

    private void coalesce(String kind, float cx, float cy) {
        // Clamped, so a drag into the letterbox keeps moving along the image edge instead of
        // stopping.
        TapMapper.Result r = mapClamped(cx, cy);
        if (r == null) return;
        long now = SystemClock.uptimeMillis();
        // While a flush is queued, new points replace the queued one rather than jump ahead. With
        // a send at 100 ms and moves at 105 and 110, one move with the 110 point goes at 116.
        if (now - lastSendUptime >= MOVE_INTERVAL_MS && pendingKind == null) {
            send(kind, r.nx, r.ny, null);
        } else {
            pendingKind = kind; pendingNx = r.nx; pendingNy = r.ny;
            handler.removeCallbacks(flush);
            // The max() keeps the scheduled time from falling in the past.
            handler.postAtTime(flush, Math.max(now, lastSendUptime + MOVE_INTERVAL_MS));
        }
    }

    private void flushPending() {
        String kind = pendingKind;
        if (kind == null) return;
        // The drag has ended, so a queued point is dropped.
        if (!dragActive) { pendingKind = null; return; }
        pendingKind = null;
        send(kind, pendingNx, pendingNy, null);
    }

    private boolean send(String kind, int nx, int ny, Map<String, Object> extra) {
        if (!open()) return false;
        long s = ++seq; long t = SystemClock.uptimeMillis();
        String line;
        switch (kind) {
            case "tap": line = ControlMessages.tap(s, t, nx, ny); break;
            case "down": line = ControlMessages.down(s, t, nx, ny); break;
            case "move": line = ControlMessages.move(s, t, nx, ny); break;
            case "up": line = ControlMessages.up(s, t, nx, ny); break;
            case "rclick": line = ControlMessages.rightClick(s, t, nx, ny); break;
            case "hover": line = ControlMessages.hover(s, t, nx, ny); break;
            // Only the six listed kinds are accepted. Any other kind throws.
            default: throw new IllegalArgumentException(kind);
        }
        boolean ok = transport.send(line);
        // Updated even when the send fails, so throttling and keep-alive timing still apply.
        lastSendUptime = t;
        lastNx = nx; lastNy = ny;
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("nx", nx); f.put("ny", ny);
        if (extra != null) f.putAll(extra);
        record(kind + "-sent", kind, s, t, ok, f);
        publish();
        return ok;
    }

    private void record(String event, String kind, long s, long t, boolean ok,
                        Map<String, Object> extra) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", event); f.put("kind", kind); f.put("seq", s);
        f.put("uptimeMs", t); f.put("sendOk", ok);
        if (extra != null) f.putAll(extra);
        if (ok) {
            sentByKind.merge(kind, 1, Integer::sum);
            // Only successful sends wait for an ack latency.
            pending.put(s, new long[]{t});
            lastAction = kind;
        } else sendFailures++;
        transport.log("input", f);
    }

    private void publish() {
        if (listener == null) return;
        // Counts every successful send by kind, including enable, disable and wheel.
        int total = 0; for (int v : sentByKind.values()) total += v;
        listener.onInputStatus("Mouse " + (enabled ? "ON" : "OFF")
            + (dragActive ? " [DRAG]" : "")
            + " | channel " + (transport.open() ? "open" : "closed")
            + " | sent " + total + " acked " + acked
            + (ackErrors > 0 ? " errors " + ackErrors : "")
            + (rejectedLocal > 0 ? " outside " + rejectedLocal : "")
            + (sendFailures > 0 ? " sendFail " + sendFailures : "")
            + (lastAction.isEmpty() ? "" : " | last " + lastAction)
            + (lastAckLatencyMs >= 0 ? " | ack " + lastAckLatencyMs + " ms" : "")
            + (!remoteDisable.isEmpty() && !enabled ? " | " + remoteDisable : "")
            + (lastError != null ? " | " + lastError : ""));
    }

    /** Snapshot of the input counters. */
    public Map<String, Object> counters() {
        Map<String, Object> m = new LinkedHashMap<>(sentByKind);
        m.put("scrollMessages", scrollMessages);
        m.put("scrollUnits", scrollUnitsSent);
        m.put("acked", acked);
        m.put("ackErrors", ackErrors);
        m.put("rejectedLocal", rejectedLocal);
        m.put("sendFailures", sendFailures);
        m.put("lastSeq", seq);
        return m;
    }
}
