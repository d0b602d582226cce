package com.briviza.lowlatencytest.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone controller as a transparent overlay over the game video. Pointers go into
 * {@link PadModel}; its state is sent at most every {@link #SEND_INTERVAL_MS}, a held
 * state is re-sent every {@link #KEEPALIVE_MS}, and fast-lane sends get short straggler
 * repeats. Disabling sends a neutral state and a disable message.
 */
public final class PadController extends View {

    public static final String STRUCTURE = "briviza-pad-v1";
    public static final float DEFAULT_LOOK_SENSITIVITY = 0.5f, MIN_LOOK_SENSITIVITY = 0.05f, MAX_LOOK_SENSITIVITY = 3.0f;
    /** Minimum interval between state sends. */
    public static final long SEND_INTERVAL_MS = 8;
    /** Re-send period for a held (non-neutral) state. */
    public static final long KEEPALIVE_MS = 250;
    /** Delays of the straggler repeats that follow a fast-lane state send. */
    static final long[] REPEAT_DELAYS_MS = {20, 40};
    /** Pad control ids start here so their acks can be told apart on the shared channel. */
    public static final long ID_BASE = 1_000_000_000L;

    private final TapClickController.Transport transport;
    private final TapClickController.Listener listener;
    private final PadModel model = new PadModel();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * pending is cleared before sending so that a touch during this send can post a new flush.
     */
    private final Runnable flush = () -> { pending = false; sendState(); };
    private final BackpressureGate backpressure = new BackpressureGate();
    private final PadTiming timing = new PadTiming();
    private long lastTouchMs = -1;
    /** uptimeMillis of the last send of any kind. */
    private long lastSend;
    private final Runnable timingFlush = new Runnable() {
        @Override public void run() {
            flushTiming(false);
            // Reschedules itself every second only while enabled; off() also removes it.
            if (enabled) { handler.postDelayed(this, 1_000); }
        }
    };
    private float lookSensitivity = DEFAULT_LOOK_SENSITIVITY;
    private PadKeyMap keyMap = new PadKeyMap();
    private final Runnable keepAlive = new Runnable() {
        @Override public void run() {
            if (!enabled) { return; }
            // Re-send a HELD state shortly before KEEPALIVE_MS of silence; a neutral
            // state is not re-sent here.
            if (SystemClock.uptimeMillis() - lastSend >= KEEPALIVE_MS - 20
                    && !lastSent.neutral()) { sendState(true); }
            // Ticks run every KEEPALIVE_MS no matter when the last send was, which is why the
            // check above has a 20 ms margin. A send 5 ms after a tick is 245 ms old at the next
            // tick and passes the 230 ms test. A strict 250 ms test would wait one more period,
            // about 495 ms of silence.
            handler.postDelayed(this, KEEPALIVE_MS);
        }
    };
    private boolean enabled;
    // Layout editor state.
    private PadLayout layout = new PadLayout();
    private boolean editing;
    private boolean groupMode;
    private String anchor;                 // name of the tapped control (null = ALL)
    private final List<PadModel.Control> selection = new ArrayList<>();
    private final Map<String, float[]> grab = new LinkedHashMap<>();
    private Runnable editListener;
    private Vibrator vibrator;              // tap haptics and rumble, best-effort
    private boolean haptics = true;
    private View videoView;                 // the rect the frame is fitted into
    private boolean pending;
    private long seq;
    private PadModel.State lastSent = PadModel.State.NEUTRAL;
    private float remX;
    private float remY;
    private int sent;
    private int fastSent;          // successful fast-lane sends
    private int fastRepeats;       // straggler repeats sent
    private int repeatsLeft;
    private boolean keepAliveOnly; // the next send is a keep-alive or repeat, not charged to touch timing
    private int acked;
    /** Id of the last disable sent; cleared when its ack arrives. */
    private long pendingDisableId = -1;
    private String remote = "";
    private int ackErrors;
    private int looks;
    private int cursors;
    private int maps;

    public PadController(Context context, TapClickController.Transport transport,
                        TapClickController.Listener listener) {
        super(context);
        this.transport = transport;
        this.listener = listener;
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    private void flushTiming(boolean onlyWhenSuspect) {
        Map<String, Object> score = timing.drain(SystemClock.uptimeMillis(), onlyWhenSuspect);
        if (score != null) {
            transport.log("pad", score);
        }
    }

    public boolean enabled() { return enabled; }

    public boolean setPadEnabled(boolean on) {
        // Requesting the current state sends nothing.
        if (on == enabled) { return enabled; }
        if (on && editing) {
            publish("Pad: finish EDIT LAYOUT (DONE) first");
            return false;
        }
        if (on) {
            if (!transport.open()) {
                publish("Pad: control channel not open");
                return false;
            }
            // The pad counts as enabled only if the enable message went out, because send()
            // returns a positive id only on success.
            enabled = send("enable", null) > 0;
            remote = "";
            controllerState = CONTROLLER_UNKNOWN;
            if (enabled) {
                sendMap();
                // Removing before posting keeps one keep-alive loop and one timing loop, even
                // across repeated enable and disable.
                handler.removeCallbacks(keepAlive);
                handler.postDelayed(keepAlive, KEEPALIVE_MS);
                handler.removeCallbacks(timingFlush);
                handler.postDelayed(timingFlush, 1_000);
            }
        } else {
            off("user-disable");
        }
        publish(null);
        invalidate();
        return enabled;
    }

    /** Turns the pad off: releases all input, sends neutral (if needed) and disable. */
    public void off(String reason) {
        // Input and every queued flush, keep-alive and repeat are dropped before the final
        // messages, so nothing re-sends a held state after the disable.
        model.cancelAll();
        model.setPhysical(null);
        remY = 0;
        remX = 0;
        handler.removeCallbacks(flush);
        handler.removeCallbacks(keepAlive);
        handler.removeCallbacks(repeat);
        repeatsLeft = 0;
        if (enabled && transport.open()) {
            // These sends run while enabled is still true. The disable goes on the ordered
            // channel, since viaFast accepts only state and neutral.
            if (!lastSent.neutral()) { send("neutral", null); }
            pendingDisableId = send("disable", null);
            // A failed disable leaves pendingDisableId at -1, so no ack will update this status
            // text.
            remote = pendingDisableId > 0 ? "disable sent, awaiting ack"
                    : "disable failed; PC 500 ms neutral fail-safe";
        } else if (enabled) {
            remote = "channel closed; PC neutral/disconnect fail-safe";
        }
        enabled = false;
        controllerOnPc = false;
        controllerState = CONTROLLER_UNKNOWN;
        // Resetting lastSent means the next enable starts from neutral, and a later off() does not
        // send an extra neutral.
        lastSent = PadModel.State.NEUTRAL;
        handler.removeCallbacks(timingFlush);
        // Passing true leaves it to the timing drain whether anything is logged at all.
        flushTiming(true);
        Vibrator v = vibrator;
        if (v != null) {
            try { v.cancel(); } catch (RuntimeException ignored) {}
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("event", "pad-off");
        fields.put("reason", reason);
        fields.putAll(counters());
        transport.log("pad", fields);
        publish(null);
        invalidate();
    }

    /** Rolling 2 s p90 of ack round-trips; null while the pad is off. */
    public Double controlsRoundTripP90() {
        return enabled ? timing.recentP90(SystemClock.uptimeMillis(), 2_000) : null;
    }

    /** Acks arrive through the shell's shared ack path; ours are recognised by id. */
    public boolean onAck(ControlMessages.Ack ack) {
        return onAck(ack, SystemClock.uptimeMillis());
    }

    public boolean onAck(ControlMessages.Ack ack, long nowMs) {
        // Ids below ID_BASE belong to other controls on the shared channel; returning false leaves
        // them to the caller.
        if (ack.id < ID_BASE) { return false; }
        // The sequence number is recovered by subtracting ID_BASE, matching how send() builds the
        // id.
        timing.acked(ack.id - ID_BASE, nowMs);
        if (ack.error == null) { acked++; } else { ackErrors++; }
        // pendingDisableId is -1 when no disable is awaited, and that never equals an id at or
        // above ID_BASE.
        if (ack.id == pendingDisableId) {
            pendingDisableId = -1;
            remote = ack.error == null ? "PC pad disable delivered (acked)" : "disable ack error";
        }
        publish(null);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        model.layout(w, h, layout);
        // Tap slop is 16 dp in pixels, for example 48 px at density 3.
        model.setTapSlopPx(getResources().getDisplayMetrics().density * 16f);
    }

    /** Install a layout and lay it out now. */
    public void setLayout(PadLayout l) { layout = l; relayout(); }
    public PadLayout layout() { return layout; }
    public void setEditListener(Runnable r) { editListener = r; }

    private void relayout() {
        // Before the first layout pass the view has no size; onSizeChanged lays the model out once
        // it does.
        if (getWidth() > 0) { model.layout(getWidth(), getHeight(), layout); }
        reselect();
        invalidate();
    }

    private void reselect() {
        selection.clear();
        // The selection is rebuilt by name after each layout, so it points at the model's current
        // controls. An anchor the model no longer has leaves the selection empty, which means ALL.
        PadModel.Control c = anchor == null ? null : model.control(anchor);
        if (c != null) { selection.addAll(groupMode ? model.groupOf(c) : Collections.singletonList(c)); }
    }

    private void changed() { if (editListener != null) { editListener.run(); } }

    public boolean editing() { return editing; }

    public void setEditing(boolean on) {
        // Entering the editor turns the pad off first.
        if (on && enabled) { off("edit-layout"); }
        editing = on;
        anchor = null; selection.clear();
        model.cancelAll();      // no fingers leak across the mode switch
        invalidate(); changed();
    }
    public boolean groupMode() { return groupMode; }
    public void setGroupMode(boolean on) { groupMode = on; reselect(); invalidate(); changed(); }

    public String selectionLabel() {
        if (selection.isEmpty()) { return "ALL"; }
        return groupMode ? selection.get(0).groupName()
                         : selection.get(0).name + (selection.get(0).stick ? " STICK" : "");
    }
    public boolean hasSelection() { return !selection.isEmpty(); }
    public String selectedName() { return selection.isEmpty() ? null : selection.get(0).name; }
    /** Slider reads: the selection's own scale (ALL = global) / opacity (ALL = global). */
    public float editScale() {
        if (selection.isEmpty()) { return layout.globalScale(); }
        if (groupMode) { return layout.groupScale(selection); }
        return layout.scale(selection.get(0).name);
    }
    public void setEditScale(float s) {
        if (selection.isEmpty()) { layout.setGlobalScale(s); }
        else if (groupMode) { layout.scaleGroup(new ArrayList<>(selection), s, getWidth(), getHeight()); }
        else { layout.put(selection.get(0).name, selection.get(0).cx, selection.get(0).cy,
                          getWidth(), getHeight(), s); }
        relayout();
    }
    public float editOpacity() {
        return selection.isEmpty() ? layout.opacity() : layout.opacity(selection.get(0).name);
    }
    public void setEditOpacity(float o) {
        if (selection.isEmpty()) { layout.setOpacity(o); }
        else { for (PadModel.Control c : selection) { layout.setOpacity(c, o, getWidth(), getHeight()); } }
        relayout();
    }
    public void setOpacity(float o) { layout.setOpacity(o); relayout(); }

    public boolean selectionHidden() {
        for (PadModel.Control c : selection) { if (!c.hidden) { return false; } }
        // An empty selection is never reported as hidden.
        return !selection.isEmpty();
    }
    public void toggleHidden() {
        if (selection.isEmpty()) { return; }
        // If any selected control is visible, all are hidden; they are shown only when every one
        // is already hidden.
        boolean next = !selectionHidden();
        for (PadModel.Control c : selection) { layout.setHidden(c, next, getWidth(), getHeight()); }
        relayout(); changed();
    }
    public void resetSelection() {
        if (selection.isEmpty()) { layout.reset(); } else { layout.reset(new ArrayList<>(selection)); }
        relayout(); changed();
    }
    public void resetLayout() { layout.reset(); anchor = null; selection.clear(); relayout(); changed(); }

    private void editTouch(MotionEvent e) {
        float x = e.getX(); float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                PadModel.Control hit = model.controlAt(x, y, true);
                anchor = hit == null ? null : hit.name;
                reselect();
                grab.clear();
                // Each control keeps its offset from the finger, so a drag moves it without
                // snapping its centre under the finger.
                for (PadModel.Control c : selection) { grab.put(c.name, new float[]{c.cx - x, c.cy - y}); }
                changed(); break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!selection.isEmpty()) {
                    for (PadModel.Control c : selection) {
                        float[] off = grab.get(c.name);
                        if (off == null) { continue; }
                        // Centres are clamped to the view bounds, and each control keeps its
                        // current scale.
                        layout.put(c.name, Math.max(0, Math.min(getWidth(), off[0] + x)),
                                           Math.max(0, Math.min(getHeight(), off[1] + y)),
                                           getWidth(), getHeight(), layout.scale(c.name));
                    }
                    relayout();
                }
                break;
            default: break;
        }
        invalidate();
    }

    /** Logs the touch-down the model just judged (position in view fractions) and any slide change. */
    private void logTouch() {
        PadModel.Touch down = model.takeLastDown();
        if (down != null && getWidth() > 0) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("event", "pad-touch");
            fields.put("took", down.took);
            fields.put("nearest", down.nearest);
            fields.put("nearestReach", Math.round(down.nearestReach * 100.0) / 100.0);
            // Positions are view fractions rounded to three places; for example, x = 540 in a 1080
            // px view gives 0.5.
            fields.put("nx", Math.round(down.x / getWidth() * 1000f) / 1000.0);
            fields.put("ny", Math.round(down.y / getHeight() * 1000f) / 1000.0);
            transport.log("pad", fields);
        }
        String slide = model.takeLastSlide();
        if (slide != null) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("event", "pad-slide");
            fields.put("change", slide);
            transport.log("pad", fields);
        }
    }

    /** The rect the video frame is fitted into; cursor taps are mapped through it. */
    public void setVideoView(View v) { videoView = v; }

    public void setLookSensitivity(float v) {
        // The value is clamped to 0.05..3.0, so 5 becomes 3.0.
        lookSensitivity = Math.max(MIN_LOOK_SENSITIVITY, Math.min(MAX_LOOK_SENSITIVITY, v));
    }

    private TapMapper.Result mapToVideo(float tx, float ty) {
        View f = videoView;
        // Without a video view, the whole overlay is taken as the fit rect.
        if (f == null) { return mapToVideo(tx, ty, 0, 0, getWidth(), getHeight(), transport.frameWidth(),
                transport.frameHeight(), transport.frameRotation()); }
        // getLeft and getTop are relative to each view's parent, so the difference gives the fit
        // rect's offset here when both views share a parent.
        return mapToVideo(tx, ty, f.getLeft() - getLeft(), f.getTop() - getTop(),
                f.getWidth(), f.getHeight(), transport.frameWidth(), transport.frameHeight(), transport.frameRotation());
    }

    /** Maps a touch into the fit rect given by its offset and size, clamped to the frame. */
    public static TapMapper.Result mapToVideo(float tx, float ty, int fLeft, int fTop, int fW, int fH,
                                              int frameW, int frameH, int rotation) {
        return TapMapper.mapClamped(fW, fH, tx - fLeft, ty - fTop, frameW, frameH, rotation);
    }

    public float lookSensitivity() { return lookSensitivity; }

    /** Sets the key mapping; a live session gets it re-sent immediately. */
    public void setKeyMap(PadKeyMap map) {
        keyMap = map;
        if (enabled) { sendMap(); }
    }

    /** Sends the key map on the ordered channel and logs it. */
    private void sendMap() {
        if (!transport.open()) { return; }
        // The map shares the seq counter and ID_BASE with state sends, so onAck recognises its ack
        // too.
        long n = ++seq;
        long sentMs = SystemClock.uptimeMillis();
        boolean ok = transport.send(mapMessage(ID_BASE + n, n, sentMs, keyMap.toArray()));
        // The map send moves lastSend, so the next state send waits SEND_INTERVAL_MS after it.
        lastSend = sentMs;
        if (ok) { sent++; maps++; }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("event", "pad-map-sent");
        fields.put("seq", n);
        fields.put("sendOk", ok);
        fields.put("map", keyMap.serialize());
        transport.log("pad", fields);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (editing) { editTouch(e); return true; }
        if (!enabled) { return true; }            // touches are swallowed while the pad is off
        Unbuffered.touch(this, e);
        lastTouchMs = e.getEventTime();
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        PadModel.State before = model.state();
        int pointersBefore = model.activePointers();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                model.down(e.getPointerId(idx), e.getX(idx), e.getY(idx), e.getEventTime());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                model.up(e.getPointerId(idx), e.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, and the action index has no meaning
                // for it.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    model.move(e.getPointerId(i), e.getX(i), e.getY(i));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                model.cancelAll();
                break;
            default:
                // Other actions leave the model untouched and send nothing.
                return true;
        }
        if (action == MotionEvent.ACTION_UP) { performClick(); }   // accessibility
        // Haptic tick on a new press or an added finger.
        if (pressed(before, model.state()) || model.activePointers() > pointersBefore) { tick(); }
        logTouch();
        schedule();
        invalidate();
        return true;
    }

    public void setHaptics(boolean on) { haptics = on; }

    public void setFloatingLeftStick(boolean on) { model.setFloatingLeftStick(on); }

    /** A change worth a haptic tick: a newly pressed button, or a trigger going from
     *  released to pressed. */
    static boolean pressed(PadModel.State a, PadModel.State b) {
        // Only bits set in b but not in a count, so a release never ticks. For example, a = 0b0101
        // and b = 0b0110 give 0b0010.
        return (b.buttons & ~a.buttons) != 0
                || (b.lt > 0 && a.lt == 0)
                || (b.rt > 0 && a.rt == 0);
    }

    /** A short haptic tick. Best-effort: devices without a vibrator no-op, and a
     *  failing call is ignored. */
    private void tick() {
        if (!haptics) { return; }
        Vibrator v = vibrator != null ? vibrator
                : (vibrator = getContext().getSystemService(Vibrator.class));
        if (v == null || !v.hasVibrator()) { return; }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
            } else {
                // Before Q there is no predefined tick effect, so a 12 ms one-shot at amplitude
                // 120 of 255 is used instead.
                v.vibrate(VibrationEffect.createOneShot(12, 120));
            }
        } catch (RuntimeException ignored) {
            // Haptic feedback is cosmetic and must not break input.
        }
    }

    /** Whether a controller is present on the PC; drives the status labels. */
    private boolean controllerOnPc;
    public void setControllerOnPc(boolean on) {
        controllerOnPc = on;
        controllerState = on ? CONTROLLER_ON : CONTROLLER_OFF;
        publish(null); invalidate();
    }
    /** Controller presence on the PC: unknown until reported. */
    static final int CONTROLLER_UNKNOWN = 0, CONTROLLER_ON = 1, CONTROLLER_OFF = 2;
    private int controllerState;

    /** The controller status line shown to the user. */
    static String controllerLabel(boolean enabled, int state) {
        return controllerLabel(enabled, state, false);
    }
    /** In keyboard mode the pad presses keys instead of driving a controller. */
    static String controllerLabel(boolean enabled, int state, boolean keyboardMode) {
        if (!enabled) { return "PAD OFF - tick ENABLE"; }
        if (keyboardMode) { return "KEYBOARD KEYS - each button presses a key on the PC"; }
        if (state == CONTROLLER_ON) { return "XBOX CONTROLLER - games see a real controller"; }
        if (state == CONTROLLER_OFF) { return "NO CONTROLLER ON THE PC - open Sila Host, Settings, Game controller"; }
        return "STARTING THE XBOX CONTROLLER ON THE PC...";
    }

    /** Keyboard mode: the pad's buttons press keys on the PC (see PadModel). */
    public void setKeyboardMode(boolean on) {
        model.setKeyboardMode(on);
        publish(null); invalidate();
    }
    public boolean keyboardMode() { return model.keyboardMode(); }

    /** Parses {"rumble":{"l":N,"s":M}} strictly; anything else, or a value above 255,
     *  yields null. */
    public static int[] parseRumble(String json) {
        if (json == null || !json.startsWith("{\"rumble\":")) { return null; }
        Matcher m = Pattern
                .compile("^\\{\"rumble\":\\{\"l\":(\\d{1,3}),\"s\":(\\d{1,3})\\}\\}$").matcher(json);
        if (!m.matches()) { return null; }
        int large = Integer.parseInt(m.group(1));
        int small = Integer.parseInt(m.group(2));
        return large <= 255 && small <= 255 ? new int[] {large, small} : null;
    }

    /** Rumbles at the stronger motor's strength; zero stops the vibration. Only while
     *  the pad is enabled and haptics are on. */
    public void rumble(int large, int small) {
        if (!haptics || !enabled) { return; }
        Vibrator v = vibrator != null ? vibrator
                : (vibrator = getContext().getSystemService(Vibrator.class));
        if (v == null || !v.hasVibrator()) { return; }
        int magnitude = Math.max(large, small);
        try {
            if (magnitude == 0) { v.cancel(); return; }
            // A long one-shot, cancelled when both motors stop.
            boolean amplitude = v.hasAmplitudeControl();
            // Each call restarts the 2 s one-shot, so steady rumble messages keep it going and it
            // ends by itself if they stop. With amplitude control, the 1..255 motor value is used
            // directly.
            v.vibrate(VibrationEffect.createOneShot(2_000,
                    amplitude ? Math.max(1, magnitude) : VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (RuntimeException ignored) {}
    }

    /** State from a physical controller, merged by the model. */
    public void setPhysical(PadModel.State state) {
        model.setPhysical(state);
        // Physical input is sent only while enabled and not editing; the model keeps it either
        // way.
        if (enabled && !editing) { schedule(); invalidate(); }
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    private void schedule() {
        long now = SystemClock.uptimeMillis();
        // lastSend is also moved by keep-alive, repeat and map sends, so any send restarts the
        // SEND_INTERVAL_MS window.
        if (now - lastSend >= SEND_INTERVAL_MS) {
            handler.removeCallbacks(flush);
            pending = false;
            sendState();
            return;
        }
        if (!pending) {
            pending = true;
            // postAtTime uses the uptimeMillis clock, the same one lastSend comes from. With
            // lastSend at 100 and now at 104, the flush runs at 108. The pending flag keeps a
            // burst of touches down to one posted flush.
            handler.postAtTime(flush, lastSend + SEND_INTERVAL_MS);
        }
    }

    private void sendState() { sendState(false); }

    /** @param keepAliveTick the keep-alive tick: sends even without a change; such a send
     *  is marked keep-alive only when nothing changed. */
    private void sendState(boolean keepAliveTick) {
        // While the channel is backed up, retry shortly instead of dropping the state.
        if (!transport.fastReady() && !backpressure.allow(
                transport.bufferedBytes(), SystemClock.uptimeMillis())) {
            // Look motion and taps are taken only after this check, so they stay in the model for
            // the retry. The retry runs as a plain flush, so a blocked keep-alive tick is sent
            // later only if something changed. The gate is consulted only when the fast lane is
            // not ready.
            handler.removeCallbacks(flush);
            pending = true;
            handler.postDelayed(flush, BackpressureGate.RECHECK_MS);
            return;
        }
        Map<String, Object> episode = backpressure.takeEndedEpisode();
        if (episode != null) { transport.log("pad", episode); }
        PadModel.State state = model.state();
        int[] look = model.takeLook();
        float rawX = look[0] * lookSensitivity + remX;
        float rawY = look[1] * lookSensitivity + remY;
        // Whole deltas are sent (clamped to the message range); the fraction carries over.
        int deltaX = Math.max(-32767, Math.min(32767, (int) rawX));
        int deltaY = Math.max(-32767, Math.min(32767, (int) rawY));
        // The cast truncates toward zero, so the carried fraction keeps the sign of the motion. A
        // raw 2.7 sends 2 and carries 0.7; a raw -1.3 sends -1 and carries -0.3. Only the fraction
        // carries over: motion beyond the clamp is not kept.
        remX = rawX - (int) rawX;
        remY = rawY - (int) rawY;
        float[] tap = model.takeTap();
        TapMapper.Result cursor = tap == null ? null : mapToVideo(tap[0], tap[1]);
        boolean hasLook = deltaX != 0 || deltaY != 0;
        boolean changed = hasLook || cursor != null || !state.equals(lastSent);
        if (!changed && !keepAliveTick) { return; }
        // A heartbeat is a keep-alive tick with nothing new to carry. Only a heartbeat is kept out
        // of touch timing and out of arming repeats.
        boolean heartbeat = keepAliveTick && !hasLook && cursor == null && state.equals(lastSent);
        keepAliveOnly = heartbeat;
        // A neutral message carries no state fields, so it is used only when there is no look
        // delta or cursor tap to carry.
        if (state.neutral() && !hasLook && cursor == null) {
            send("neutral", null);
        } else {
            send("state", state, deltaX, deltaY, cursor);
        }
        if (hasLook) { looks++; }
        if (cursor != null) { cursors++; }
        lastSent = state;
        // Straggler repeats only when something was actually worth sending - a
        // heartbeat re-send does not arm them.
        if (!heartbeat && transport.fastReady()) {
            repeatsLeft = REPEAT_DELAYS_MS.length;
            handler.removeCallbacks(repeat);
            handler.postDelayed(repeat, REPEAT_DELAYS_MS[0]);
        }
    }

    /** Only gamepad state ("state"/"neutral") travels the fast lane, and only when it is
     *  ready; everything else stays on the ordered channel. */
    static boolean viaFast(String kind, boolean fastReady) {
        return fastReady && ("state".equals(kind) || "neutral".equals(kind));
    }

    private long send(String kind, PadModel.State state) {
        return send(kind, state, 0, 0, null);
    }

    private long send(String kind, PadModel.State state, int deltaX, int deltaY,
                      TapMapper.Result cursor) {
        if (!transport.open()) {
            // With the channel closed, off() sends nothing and only resets local state, so this
            // does not recurse. Once enabled is false, later failures just return -1 without
            // another pad-off.
            if (enabled) { off("channel-not-open"); }     // one off-line, then quiet
            return -1;
        }
        long n = ++seq;
        long sentMs = SystemClock.uptimeMillis();
        String message = message(ID_BASE + n, n, sentMs, kind, state, deltaX, deltaY, cursor);
        boolean ok;
        boolean viaFast = viaFast(kind, transport.fastReady());
        if (viaFast) {
            ok = transport.sendFast(message);
            if (ok) { fastSent++; }
        } else {
            ok = transport.send(message);
        }
        if (viaFast && !ok) {
            // A refused fast send falls back to the ordered channel. ok now reflects the ordered
            // send; fastSent counts only fast sends that succeeded.
            ok = transport.send(message);
        } else if (viaFast && cursor != null) {
            // A cursor tap also goes on the ordered channel.
            transport.send(message);
        }
        lastSend = sentMs;
        if (ok) { sent++; }
        if (ok) {
            // Keep-alive and repeat sends are not charged to touch timing.
            timing.sent(n,
                    (keepAliveOnly || !("state".equals(kind) || "neutral".equals(kind)))
                            ? -1 : lastTouchMs,
                    sentMs);
            // Only the first successful send after a touch carries that touch's time. Later sends
            // pass -1 until the next touch.
            if (!keepAliveOnly) { lastTouchMs = -1; }
            keepAliveOnly = false;
        }
        if (!"state".equals(kind)) {     // state messages are too frequent to log
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("event", "pad-" + kind + "-sent");
            fields.put("seq", n);
            fields.put("sendOk", ok);
            transport.log("pad", fields);
        }
        // Callers treat a value above zero as success. seq is incremented before use, so a
        // returned id is always at least ID_BASE + 1.
        return ok ? ID_BASE + n : -1;
    }

    /** Straggler repeats of the last sent state over the fast lane, at REPEAT_DELAYS_MS. */
    private final Runnable repeat = new Runnable() {
        @Override public void run() {
            if (enabled && transport.fastReady() && repeatsLeft > 0) {
                keepAliveOnly = true;   // a repeat is not a new touch
                boolean neutral = lastSent.neutral();
                send(neutral ? "neutral" : "state", neutral ? null : lastSent);
                fastRepeats++;
                // Each delay is counted from the previous repeat, not from the original send. With
                // {20, 40}, the first repeat runs 20 ms after the send, this post uses index 1,
                // and the second repeat runs 40 ms later, about 60 ms after the send. When
                // repeatsLeft reaches 0 the index would be 2, past the end of the array, so
                // nothing more is posted.
                int i = REPEAT_DELAYS_MS.length - (--repeatsLeft);
                if (repeatsLeft > 0) { handler.postDelayed(this, REPEAT_DELAYS_MS[i]); }
            }
        }
    };

    public static String message(long id, long seq, long sentMs, String kind, PadModel.State state) {
        return message(id, seq, sentMs, kind, state, 0, 0, null);
    }

    /** mdx/mdy: the look delta, biased by 32768. */
    public static String message(long id, long seq, long sentMs, String kind, PadModel.State state,
                                 int deltaX, int deltaY, TapMapper.Result cursor) {
        StringBuilder builder = head(id, seq, sentMs, kind);
        if (state != null) {
            builder.append(",\"buttons\":").append(state.buttons)
                .append(",\"lx\":").append(state.lx).append(",\"ly\":").append(state.ly)
                .append(",\"rx\":").append(state.rx).append(",\"ry\":").append(state.ry)
                .append(",\"lt\":").append(state.lt).append(",\"rt\":").append(state.rt);
        }
        if (state != null && (deltaX != 0 || deltaY != 0)) {
            // The bias maps the clamped range -32767..32767 onto 1..65535, so -5 is sent as 32763.
            // A zero delta on both axes adds no mdx/mdy fields at all.
            builder.append(",\"mdx\":").append(deltaX + 32768).append(",\"mdy\":").append(deltaY + 32768);
        }
        // The cursor tap position rides only a state message.
        if (state != null && cursor != null) {
            builder.append(",\"cx\":").append(cursor.nx).append(",\"cy\":").append(cursor.ny);
        }
        // This closes structure, request and the outer object opened by head().
        return builder.append("}}}").toString();
    }

    /** The key map as slots k0..k21. */
    public static String mapMessage(long id, long seq, long sentMs, int[] slots) {
        // The slot count is fixed at 22 (k0..k21); any other length throws.
        if (slots.length != PadKeyMap.SLOTS) { throw new IllegalArgumentException("22 slots required"); }
        StringBuilder builder = head(id, seq, sentMs, "map");
        for (int i = 0; i < slots.length; i++) { builder.append(",\"k").append(i).append("\":").append(slots[i]); }
        return builder.append("}}}").toString();
    }

    private static StringBuilder head(long id, long seq, long sentMs, String kind) {
        return new StringBuilder(260).append("{\"id\":").append(id).append(",\"request\":{\"type\":\"customUpstreamEvent\",")
            .append("\"structureName\":\"").append(STRUCTURE).append("\",")
            .append("\"structure\":{\"v\":3,\"kind\":\"").append(kind).append("\",")
            .append("\"seq\":").append(seq).append(",\"sentMs\":").append(sentMs);
    }

    // ----- rendering: faint shapes over the video -----

    @Override
    protected void onDraw(Canvas canvas) {
        PadModel.State s = model.state();
        text.setTextSize(Math.min(getWidth(), getHeight()) * 0.035f);
        for (PadModel.Control c : model.controls) {
            if (c.off) { continue; }
            if (c.hidden && !editing) { continue; }          // hidden = never drawn in play
            // In the editor, hidden controls show at 0.25 and all others at no less than 0.45, so
            // every control stays visible. Text alpha never drops below 0.35.
            float base = editing ? (c.hidden ? 0.25f : Math.max(0.45f, c.opacity)) : c.opacity;
            text.setAlpha(Math.round(Math.max(0.35f, base) * 255));
            boolean pressed = !c.stick
                    && (c.trigger ? (c.leftStick ? s.lt > 0 : s.rt > 0)
                            : (s.buttons & c.bit) != 0);
            float radius = pressed && !editing ? c.r * 0.88f : c.r;           // pressed sinks
            float alpha = pressed && !editing ? base * 0.5f : base;
            fill.setColor(pressed ? 0xFFE3CB9B : Color.WHITE);
            // The scaling makes opacity 0.6 give alpha 85 idle and 153 pressed; opacity 0.3 idle
            // gives 43. In play, a pressed control also halves its base.
            fill.setAlpha(Math.min(255, Math.round((pressed ? 153 : 85) / 0.6f * alpha)));
            if (editing && selection.contains(c)) {
                fill.setColor(0xCCC9A96A);                                     // selection
            }
            // In play a stick is drawn at the model's stick centre, which can differ from its
            // layout centre.
            float[] centre = c.stick && !editing ? model.stickCentre(c)
                : new float[]{c.cx, c.cy};
            canvas.drawCircle(centre[0], centre[1], radius, fill);
            if (c.stick) {
                int lx = c.leftStick ? s.lx : s.rx;
                int ly = c.leftStick ? s.ly : s.ry;
                // 32768 on both axes is the stick's rest position.
                boolean activeStick = lx != PadModel.CENTRE || ly != PadModel.CENTRE;
                float nub = c.r * (activeStick ? 0.4f : 0.35f);
                fill.setColor(0xFFE3CB9B);
                fill.setAlpha(Math.min(255, Math.round((activeStick ? 255 : 204) / 0.6f * alpha)));
                // The nub is offset by the axis value as a fraction of the radius: 65535 gives a
                // full radius, 32768 none.
                canvas.drawCircle(centre[0] + (lx - PadModel.CENTRE) / 32767f * c.r,
                        centre[1] + (ly - PadModel.CENTRE) / 32767f * c.r, nub, fill);
                if (editing) {
                    canvas.drawText(c.name + "S", c.cx, c.cy + text.getTextSize() / 3, text);
                }
            } else {
                canvas.drawText(c.name, c.cx, c.cy + text.getTextSize() / 3, text);
            }
            if (editing && c.hidden) {
                canvas.drawText("hidden", c.cx, c.cy + c.r + text.getTextSize(), text);
            }
        }
        text.setAlpha(255);
        if (editing) {
            text.setTextSize(Math.min(getWidth(), getHeight()) * 0.032f);
            canvas.drawText("EDIT: tap a button (GROUP = its whole group) and drag to move. "
                    + "Sliders change the selection (empty space = ALL)",
                    getWidth() / 2f, getHeight() * 0.06f, text);
            return;
        }
        float[] look = model.lookPosition();
        if (look != null) {
            // Marker at the look touch position.
            fill.setColor(0x66E3CB9B);
            canvas.drawCircle(look[0], look[1], Math.min(getWidth(), getHeight()) * 0.05f, fill);
        }
        String label = playingLabel(enabled, controllerState, model.keyboardMode());
        if (label != null) {
            text.setTextSize(Math.min(getWidth(), getHeight()) * 0.04f);
            canvas.drawText(label, getWidth() / 2f, getHeight() * 0.95f, text);
        }
    }

    /** The label drawn while playing: only the missing-controller notice, never in
     *  keyboard mode. */
    static String playingLabel(boolean enabled, int controllerState, boolean keyboardMode) {
        // Only the missing-controller notice is drawn; every other case returns null and draws no
        // label.
        if (!enabled || keyboardMode || controllerState != CONTROLLER_OFF) { return null; }
        return controllerLabel(true, controllerState, false);
    }

    private void publish(String extra) {
        if (listener == null) {
            return;
        }
        StringBuilder m = new StringBuilder("Pad (");
        m.append(model.keyboardMode() ? "keyboard keys" : controllerState == CONTROLLER_ON ? "Xbox controller on the PC"
                : controllerState == CONTROLLER_OFF ? "no controller on the PC" : "controller starting")
            .append(") ").append(enabled ? "ON" : "OFF")
            .append(" | sent ").append(sent).append(" acked ").append(acked)
            .append(ackErrors > 0 ? " errors " + ackErrors : "")
            .append(!remote.isEmpty() && !enabled ? " | " + remote : "")
            .append(extra != null ? " | " + extra : "");
        listener.onInputStatus(m.toString());
    }

    public Map<String, Object> counters() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("padSent", sent);
        m.put("padAcked", acked);
        m.put("padAckErrors", ackErrors);
        m.put("padLookMessages", looks);
        m.put("padCursorTaps", cursors);
        m.put("padMapsSent", maps);
        m.put("padFastSent", fastSent);
        m.put("padFastRepeats", fastRepeats);
        m.put("padFastReady", transport.fastReady());
        m.putAll(backpressure.counters());
        return m;
    }
}
