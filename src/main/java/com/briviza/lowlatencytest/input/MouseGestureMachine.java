package com.briviza.lowlatencytest.input;

/**
 * Pure (Android-free) recogniser turning a touchpad touch-event stream into
 * pointer gestures.
 *
 * Gestures:
 *   tap         single touch down/up within slopPx, before holdMs       -> tap
 *   double-tap  second tap inside doubleTapMs within doubleSlopPx       -> tap at the first tap's point
 *   hold        single finger held holdMs -> right click, ends gesture
 *   drag        finger moves past slop before holdMs                    -> dragStart..dragEnd
 *   two-finger tap (both up within twoTapMaxMs, barely moved) -> right click
 *   two-finger scroll (vertical drag)                         -> scroll
 *
 * Input is coordinates plus the event timestamp; the caller supplies a Sink
 * that receives the gestures.
 */
public final class MouseGestureMachine {
    // touch action codes (subset of MotionEvent)
    public static final int DOWN = 0, UP = 1, MOVE = 2, CANCEL = 3, POINTER_DOWN = 5, POINTER_UP = 6;

    /**
     * IDLE waits for a first finger; ONE may become DRAG, TWO or IGNORE; TWO may become SCROLL;
     * IGNORE swallows events until the last finger lifts or the touch is cancelled.
     */
    public enum State { IDLE, ONE, DRAG, TWO, SCROLL, IGNORE }

    public interface Sink {
        void tap(float x, float y);
        void rightClick(float x, float y);
        void dragStart(float x, float y);
        void dragMove(float x, float y);
        void dragEnd(float x, float y);
        /** scroll at the given point by dy */
        void scroll(float x, float y, float dy);
        void scrollEnd();
    }

    private final Sink sink;
    private final float slopPx;
    private final float doubleSlopPx;
    private final long holdMs;
    private final long doubleTapMs;
    private final long twoTapMaxMs;

    private State state = State.IDLE;
    private float downX, downY, lastX, lastY, lastCy;
    private long downTime, twoStartTime;
    private float twoStartCy;
    private boolean twoMoved;
    private long lastTapTime = Long.MIN_VALUE / 2;
    private float lastTapX, lastTapY;

    public MouseGestureMachine(Sink sink, float slopPx, float doubleSlopPx,
                               long holdMs, long doubleTapMs, long twoTapMaxMs) {
        this.sink = sink;
        this.slopPx = slopPx;
        this.doubleSlopPx = doubleSlopPx;
        this.holdMs = holdMs;
        this.doubleTapMs = doubleTapMs;
        this.twoTapMaxMs = twoTapMaxMs;
    }

    public State state() {
        return state;
    }

    public boolean dragging() {
        return state == State.DRAG;
    }

    /** Absolute wake-up time for the hold timer, or -1 when no timer is pending. */
    public long nextDeadline() {
        // The hold only matters while a single finger is down and not yet dragging, so ONE is the
        // only state with a pending deadline.
        return state == State.ONE ? downTime + holdMs : -1;
    }

    public void onEvent(int action, int fingers, float x, float y, float cx, float cy, long t) {
        // The hold condition is checked on each event as well as by the
        // wake-up timer (tick).
        switch (state) {
            case IDLE:
                // A DOWN reporting more than one finger is dropped, and the machine stays IDLE.
                if (action == DOWN && fingers == 1) {
                    state = State.ONE;
                    lastX = downX = x;
                    lastY = downY = y;
                    downTime = t;
                }
                break;
            case ONE:
                if (action == MOVE) {
                    // The drag test uses "< holdMs" and tick uses ">= holdMs", so one event can
                    // never qualify as both a drag and a hold.
                    if (dist(x, y, downX, downY) > slopPx && t - downTime < holdMs) {
                        state = State.DRAG;
                        sink.dragStart(downX, downY);
                        lastX = x;
                        lastY = y;
                        sink.dragMove(x, y);
                    } else {
                        tick(t); // within slop or too late for a drag: check the hold
                    }
                } else if (action == UP) {
                    // An UP that arrives after the hold deadline but before the timer fired must
                    // still give a right click, not a tap.
                    tick(t);
                    if (state != State.ONE) { // the hold fired: replay the event in the new state
                        // The machine is now in IGNORE, so the replayed UP only returns it to
                        // IDLE.
                        onEvent(action, fingers, x, y, cx, cy, t);
                        break;
                    }
                    // A release beyond slop that never produced a MOVE past slop emits nothing.
                    if (dist(x, y, downX, downY) <= slopPx) emitTap(t);
                    state = State.IDLE;
                } else if (action == POINTER_DOWN) {
                    // Only the first finger's point and the centre's cy are kept; cx is not used.
                    startTwo(x, y, cy, t);
                } else if (action == CANCEL) {
                    state = State.IDLE;
                }
                break;
            case DRAG:
                if (action == MOVE && fingers == 1) {
                    lastX = x;
                    lastY = y;
                    sink.dragMove(x, y);
                } else if (action == UP) {
                    lastX = x;
                    lastY = y;
                    sink.dragEnd(x, y);
                    state = State.IDLE;
                } else if (action == CANCEL) {
                    sink.dragEnd(lastX, lastY);
                    state = State.IDLE;
                } else if (action == POINTER_DOWN) {
                    // IGNORE stays until UP or CANCEL, so lifting the extra finger cannot restart
                    // a drag with the remaining one.
                    sink.dragEnd(lastX, lastY); // a second finger ends the drag, ignore the rest
                    state = State.IGNORE;
                }
                break;
            case TWO:
                if (action == MOVE && fingers == 2) {
                    // Scrolling is decided on cy alone and takes priority over first-finger
                    // movement within the same event.
                    if (Math.abs(cy - twoStartCy) > slopPx) {
                        state = State.SCROLL;
                        lastCy = cy;
                        // The first scroll reports the whole offset from the start, so the
                        // distance covered while within slop is not lost.
                        sink.scroll(downX, downY, cy - twoStartCy);
                    } else if (dist(x, y, downX, downY) > slopPx) {
                        twoMoved = true;
                    }
                } else if (action == POINTER_UP || action == UP) {
                    // Both scroll and right click are anchored at the first finger's point from
                    // startTwo, not at the current point.
                    if (!twoMoved && t - twoStartTime <= twoTapMaxMs) sink.rightClick(downX, downY);
                    // After POINTER_UP one finger remains down, so IGNORE keeps it from starting a
                    // new single-finger gesture.
                    state = action == UP ? State.IDLE : State.IGNORE;
                } else if (action == POINTER_DOWN) {
                    state = State.IGNORE;
                } else if (action == CANCEL) {
                    state = State.IDLE;
                }
                break;
            case SCROLL:
                if (action == MOVE && fingers == 2) {
                    float dy = cy - lastCy;
                    lastCy = cy;
                    // Later scrolls are per-event deltas against the previous cy, and zero deltas
                    // are not sent.
                    if (dy != 0) sink.scroll(downX, downY, dy);
                } else if (action == UP || action == CANCEL) {
                    sink.scrollEnd();
                    state = State.IDLE;
                } else if (action == POINTER_UP || action == POINTER_DOWN) {
                    sink.scrollEnd();
                    state = State.IGNORE;
                }
                break;
            case IGNORE:
                if (action == UP || action == CANCEL) state = State.IDLE;
                break;
            default:
                break;
        }
    }

    /** Time callback (timer or event timestamp): fires the hold check. */
    public void tick(long now) {
        if (state == State.ONE && now - downTime >= holdMs) {
            state = State.IGNORE; // right click fired, swallow the rest of this touch
            // MIN_VALUE / 2 keeps "t - lastTapTime" from overflowing. With Long.MIN_VALUE, any
            // positive t would wrap negative and pass the double-tap window.
            lastTapTime = Long.MIN_VALUE / 2; // no later single tap can pair with a right click
            sink.rightClick(downX, downY);
        }
    }

    /** Ends the current gesture abruptly, without an event. */
    public void cancel() {
        // Closing an open drag or scroll here means every dragStart gets a dragEnd, and every
        // scroll run gets a scrollEnd.
        if (state == State.DRAG) sink.dragEnd(lastX, lastY);
        if (state == State.SCROLL) sink.scrollEnd();
        state = State.IDLE;
    }

    private void emitTap(long t) {
        // The first tap was already sent, so a double tap reaches the sink as two taps at the
        // first tap's point.
        if (t - lastTapTime <= doubleTapMs && dist(downX, downY, lastTapX, lastTapY) <= doubleSlopPx) {
            sink.tap(lastTapX, lastTapY);
            lastTapTime = Long.MIN_VALUE / 2; // an odd third tap starts fresh
        } else {
            sink.tap(downX, downY);
            lastTapX = downX;
            lastTapY = downY;
            lastTapTime = t;
        }
    }

    /**
     * downX/downY are overwritten with the first finger's point at the moment the second finger
     * lands.
     */
    private void startTwo(float x, float y, float cy, long t) {
        state = State.TWO;
        downX = x;
        downY = y;
        twoStartCy = cy;
        twoStartTime = t;
        twoMoved = false;
    }

    private static double dist(float x1, float y1, float x2, float y2) {
        return Math.hypot(x1 - x2, y1 - y2);
    }
}
