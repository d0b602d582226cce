/*
 * Turns touches on the video view into numbered click messages for the PC and times how long the
 * host takes to acknowledge each one. Touch events pass through TapGestureFilter, which keeps only
 * single-finger taps, then through TapMapper, which turns the tap point into normalized frame
 * coordinates. A successful send records its uptime in the pending map under its sequence number,
 * and onAck later removes that entry to measure the round trip. The enabled flag gates onTouch,
 * and one sequence counter numbers the enable, disable and tap messages alike. The counters feed
 * both the status line in publish and the counters snapshot.
 */
package com.briviza.lowlatencytest.input;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/** Mouse mode: taps on the video become clicks on the PC. Each click is sent over the control
 *  channel with a sequence number and tracked until the host acknowledges it. */
public final class TapClickController {

    public interface Transport {
        boolean open();
        boolean send(String json);
        default boolean sendFast(String json) { return false; }
        default long bufferedBytes() { return 0L; }
        default boolean fastReady() { return false; }
        int frameWidth();
        int frameHeight();
        int frameRotation();
        void log(String channel, Map<String, Object> fields);
    }

    public interface Listener {
        void onInputStatus(String status);
    }

    private final View view;
    private final Transport transport;
    private final Listener listener;
    private final TapGestureFilter gestures;

    private boolean enabled;
    private long seq;
    // Send time per sequence number, bounded so lost acks cannot grow it forever.
    private final LinkedHashMap<Long, long[]> pending = new LinkedHashMap<Long, long[]>(64, 0.75f, false) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, long[]> e) { return size() > 256; }
    };
    private int sent, acked, ackErrors, rejectedLocal, sendFailures;
    /**
     * A value of -1 means no ack has yet matched a recorded send, so publish leaves the latency
     * out.
     */
    private long lastAckLatencyMs = -1;
    private String lastError;

    public TapClickController(View view, Transport transport, Listener listener) {
        this.view = view;
        this.transport = transport;
        this.listener = listener;
        ViewConfiguration cfg = ViewConfiguration.get(view.getContext());
        // The system touch slop in pixels sets how far a finger may move, and 500 ms is the
        // longest press still counted as a tap.
        this.gestures = new TapGestureFilter(cfg.getScaledTouchSlop(), 500);
        // The listener is installed at once and stays installed, so onTouch sees every event and
        // returns false while disabled.
        view.setOnTouchListener(this::onTouch);
    }

    public boolean enabled() { return enabled; }

    /** @return whether input is now enabled (false if the channel is not open or the enable send failed). */
    public boolean setEnabled(boolean on) {
        // A request for the current state sends nothing and leaves seq unchanged.
        if (on == enabled) return enabled;
        if (on) {
            if (!transport.open()) {
                lastError = "control channel not open";
                publish();
                return false;
            }
            enabled = true;
            // The number is taken before the send, so a failed enable still uses up a sequence
            // number without adding a pending entry.
            seq++;
            long now = SystemClock.uptimeMillis();
            boolean ok = transport.send(ControlMessages.enable(seq, now));
            record("enable-sent", seq, now, ok, null);
            if (!ok) { enabled = false; lastError = "enable send failed"; }
        } else {
            enabled = false;
            seq++;
            long now = SystemClock.uptimeMillis();
            // Input is turned off locally whether or not the disable message goes out. A closed
            // channel skips the send, and record counts it as a send failure.
            boolean ok = transport.open() && transport.send(ControlMessages.disable(seq, now));
            record("disable-sent", seq, now, ok, null);
        }
        publish();
        return enabled;
    }

    /** Turn input off, e.g. when the control channel dropped. */
    public void forceOff(String reason) {
        if (enabled) {
            enabled = false;
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("event", "input-forced-off");
            f.put("reason", reason);
            transport.log("input", f);
        }
        publish();
    }

    public void onAck(ControlMessages.Ack ack, long nowUptimeMs) {
        // An ack whose id was evicted or was never recorded still counts as acked or as an error,
        // but produces no latency.
        long[] p = pending.remove(ack.id);
        if (ack.error == null) {
            acked++;
        } else {
            ackErrors++;
            lastError = ack.error;
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", "ack");
        f.put("seq", ack.id);
        f.put("error", ack.error);
        // Round trip: send -> ack received.
        if (p != null) {
            // Both times use uptime milliseconds: a send at 1000 and an ack at 1035 give 35 ms.
            lastAckLatencyMs = nowUptimeMs - p[0];
            f.put("ackLatencyMs", lastAckLatencyMs);
        }
        f.put("uptimeMs", nowUptimeMs);
        transport.log("input", f);
        publish();
    }

    private boolean onTouch(View v, MotionEvent e) {
        if (!enabled) {
            return false; // not ours: let other listeners see it
        }
        int action;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: action = TapGestureFilter.DOWN; break;
            case MotionEvent.ACTION_UP: action = TapGestureFilter.UP; break;
            case MotionEvent.ACTION_MOVE: action = TapGestureFilter.MOVE; break;
            case MotionEvent.ACTION_CANCEL: action = TapGestureFilter.CANCEL; break;
            // Mapping POINTER_DOWN lets the filter reject multi-finger gestures. POINTER_UP and
            // other actions fall to the default case and are consumed.
            case MotionEvent.ACTION_POINTER_DOWN: action = TapGestureFilter.POINTER_DOWN; break;
            default: return true; // consume but ignore
        }
        TapGestureFilter.Tap tap = gestures.onEvent(action, e.getPointerCount(),
                e.getX(), e.getY(), e.getDownTime(), e.getEventTime());
        if (tap == null) {
            return true;
        }
        if (action == TapGestureFilter.UP) {
            v.performClick(); // accessibility
        }

        int fw = transport.frameWidth();
        int fh = transport.frameHeight();
        int rot = transport.frameRotation();
        // tap.x and tap.y are the down position kept by the filter, not where the finger lifted.
        TapMapper.Result result = TapMapper.map(v.getWidth(), v.getHeight(),
                tap.x, tap.y, fw, fh, rot);

        Map<String, Object> f = new LinkedHashMap<>();
        f.put("viewW", v.getWidth());
        f.put("viewH", v.getHeight());
        f.put("x", tap.x);
        f.put("y", tap.y);
        f.put("frameW", fw);
        f.put("frameH", fh);
        f.put("rotation", rot);
        f.put("gestureMs", tap.upTime - tap.downTime);

        if (result == null) {
            // Outside the view or no frame known yet.
            rejectedLocal++;
            f.put("event", "tap-rejected-local");
            f.put("reason", "outside-image-or-no-frame");
            transport.log("input", f);
            publish();
            return true;
        }
        // A closed channel at tap time switches the mode off through forceOff. The tap is dropped
        // without touching the sent or failure counters.
        if (!transport.open()) {
            forceOff("channel-not-open");
            return true;
        }
        seq++;
        long now = SystemClock.uptimeMillis();
        boolean ok = transport.send(ControlMessages.tap(seq, now, result.nx, result.ny));
        f.put("nx", result.nx);
        f.put("ny", result.ny);
        // The extra fields are merged after the base fields, so the log line carries both the
        // sequence info and the view and frame geometry.
        record("tap-sent", seq, now, ok, f);
        publish();
        return true;
    }

    /** Logs a send and, if it went out, remembers its send time until the ack arrives. */
    private void record(String event, long seq, long uptimeMs, boolean ok, Map<String, Object> extra) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", event);
        f.put("seq", seq);
        f.put("uptimeMs", uptimeMs);
        f.put("sendOk", ok);
        if (extra != null) {
            f.putAll(extra);
        }
        if (ok) {
            sent++;
            pending.put(seq, new long[]{uptimeMs});
        } else {
            sendFailures++;
        }
        transport.log("input", f);
    }

    private void publish() {
        if (listener == null) {
            return;
        }
        // For example, three sends with two acks and a 35 ms last ack read "Mouse ON | channel
        // open | sent 3 acked 2 | ack 35 ms". Error, outside and failure parts appear only when
        // their counts are above zero.
        listener.onInputStatus("Mouse " + (enabled ? "ON" : "OFF")
                + " | channel " + (transport.open() ? "open" : "closed")
                + " | sent " + sent
                + " acked " + acked
                + (ackErrors > 0 ? " errors " + ackErrors : "")
                + (rejectedLocal > 0 ? " outside " + rejectedLocal : "")
                + (sendFailures > 0 ? " sendFail " + sendFailures : "")
                + (lastAckLatencyMs >= 0L ? " | ack " + lastAckLatencyMs + " ms" : "")
                + (lastError != null ? " | " + lastError : ""));
    }

    public Map<String, Object> counters() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("sent", sent);
        c.put("acked", acked);
        c.put("ackErrors", ackErrors);
        c.put("rejectedLocal", rejectedLocal);
        c.put("sendFailures", sendFailures);
        // lastSeq also counts enable and disable messages, so it can exceed sent.
        c.put("lastSeq", seq);
        return c;
    }
}
