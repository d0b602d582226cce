package com.briviza.lowlatencytest.input;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/** Sends the fingers on the video view to the PC as touch contacts. Each message carries the
 *  full live set plus recently ended contacts, and is repeated on a timer so a lost message is
 *  repaired by the next one.
 *
 *  The contact logic lives in TouchModel; this class is the Android glue and repeat pacemaker.
 */
public final class TouchController {

    public interface Link {
        boolean send(String json);
        boolean ready();
        void log(String channel, Map<String, Object> fields);
        int frameWidth();
        int frameHeight();
        int frameRotation();
    }

    public interface Problem {
        void show(String text);
    }

    /** Repeat cadence while fingers are down. */
    public static final long KEEPALIVE_MS = 50;
    /** Repeat cadence while only ended contacts or a cancel are still pending. */
    public static final long END_REPEAT_MS = 40;

    /**
     * Time after enabling before a link that is still not ready is reported.
     */
    public static final long NOT_READY_WARN_MS = 3_000;

    private final View view;
    private final Link link;
    private final Problem problem;
    private final TouchModel model;

    /**
     * The tick runs on the main looper. That is the thread where this view's touch events arrive,
     * so the model is used from one thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TouchModel.Mapper mapper = new TouchModel.Mapper() {
        @Override public int[] map(float x, float y, boolean clamped) {
            TapMapper.Result result = clamped
                    ? TapMapper.mapClamped(view.getWidth(), view.getHeight(), x, y,
                    link.frameWidth(), link.frameHeight(), link.frameRotation())
                    : TapMapper.map(view.getWidth(), view.getHeight(), x, y,
                    link.frameWidth(), link.frameHeight(), link.frameRotation());
            return result == null ? null : new int[] {result.nx, result.ny};
        }
    };

    private boolean enabled;
    private boolean warnedNotReady;

    private long seq;
    private long lastSendMs;
    private long enabledAtMs;
    private int sent, sendFailures, notReadyDrops, fingersSeen;

    public TouchController(View view, Link link, Problem problem) {
        this.view = view;
        this.link = link;
        this.problem = problem;
        this.model = new TouchModel(ViewConfiguration.get(view.getContext()).getScaledTouchSlop());
    }

    public boolean enabled() { return enabled; }

    /** Idempotent: only a real transition is logged. */
    public void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", on ? "touch-on" : "touch-off");
        link.log("input", f);
        if (on) {
            enabledAtMs = SystemClock.uptimeMillis();
            warnedNotReady = false;
        } else {
            // Every finger ends at the mode boundary; the tick keeps repeating the cancel.
            if (model.cancelAll()) sendNow(SystemClock.uptimeMillis());
            schedule();
        }
    }

    /** Turn off for a host/protocol reason. */
    public void forceOff(String reason) {
        if (!enabled) return;
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", "touch-forced-off");
        f.put("reason", reason);
        link.log("input", f);
        setEnabled(false);
    }

    /** The PC's report of whether it accepted touch input; a refusal is shown once. */
    public void pcStatus(boolean on) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("event", "touch-pc");
        f.put("on", on);
        link.log("input", f);
        // Never reset, so the refusal is shown once per controller.
        if (!on && !warnedPcOff) {
            warnedPcOff = true;
            problem.show("This PC did not accept touch input. Use Mouse mode.");
        }
    }

    private boolean warnedPcOff;

    /** Returns false while disabled so the event is left to other listeners. */
    public boolean onTouch(View v, MotionEvent e) {
        if (!enabled) return false;
        Unbuffered.touch(v, e);
        int index;
        boolean changed = false;
        int action = e.getActionMasked();
        long now = SystemClock.uptimeMillis();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // For DOWN and POINTER_DOWN, only the pointer at the action index is new.
                index = e.getActionIndex();
                changed = model.down(e.getPointerId(index), e.getX(index), e.getY(index), mapper);
                // Counts only downs the model accepted, not those past the finger limit or outside
                // the image.
                if (changed) fingersSeen++;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    // The non-short-circuit |= is needed so every pointer is updated even after
                    // one reports a change.
                    changed |= model.move(e.getPointerId(i), e.getX(i), e.getY(i), mapper);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                index = e.getActionIndex();
                changed = model.up(e.getPointerId(index), e.getX(index), e.getY(index), mapper, now);
                break;
            case MotionEvent.ACTION_CANCEL:
                changed = model.cancelAll();
                break;
            default:
                return true; // consumed: a claimed gesture's stream must not fall through
        }

        // Changes are sent at once. schedule() then restarts the repeat timer from this moment.
        if (changed) sendNow(now);
        schedule();
        if (action == MotionEvent.ACTION_UP) v.performClick(); // accessibility
        return true;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            // Warned once per enable: setEnabled(true) clears the flag and restarts the clock.
            if (enabled && !link.ready() && !warnedNotReady
                    && now - enabledAtMs > NOT_READY_WARN_MS) {
                warnedNotReady = true;
                problem.show("Touch needs the newest Sila Host on the PC.");
            }
            boolean active = model.active();
            boolean pending = model.pendingEnd(now);
            // The tick stops rescheduling when nothing is held or pending. The next touch event
            // restarts it through schedule().
            if (!active && !pending) return;
            // Repeat the current state when nothing was sent for about one period.
            long repeatMs = active ? KEEPALIVE_MS : END_REPEAT_MS;
            // The 2 ms slack stops a slightly early tick from skipping a period. With a send at
            // 1000, a tick at 1048 still sends (48 >= 48).
            if (now - lastSendMs >= repeatMs - 2) sendNow(now);
            handler.postDelayed(this, repeatMs);
        }
    };

    private void schedule() {
        handler.removeCallbacks(tick);
        // Removing first keeps at most one tick queued.
        handler.postDelayed(tick, model.active() ? KEEPALIVE_MS : END_REPEAT_MS);
    }

    private void sendNow(long now) {
        // lastSendMs is left unchanged and no sequence number is used, so the next tick tries
        // again.
        if (!link.ready()) {
            notReadyDrops++;
            return;
        }
        // Building the message uses up one cancel repeat, even if the send below then fails.
        String json = model.message(++seq, now, now);
        if (link.send(json)) sent++;
        else sendFailures++;
        // Updated on failure too, so a failing link is retried once per period rather than on
        // every tick.
        lastSendMs = now;
    }

    public Map<String, Object> counters() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("touchEnabled", enabled);
        c.put("touchSent", sent);
        c.put("touchSendFailures", sendFailures);
        c.put("touchNotReady", notReadyDrops);
        c.put("touchFingers", fingersSeen);
        return c;
    }
}
