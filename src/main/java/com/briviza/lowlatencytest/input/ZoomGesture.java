package com.briviza.lowlatencytest.input;

/**
 * The pinch/pan decision, with no Android classes in it.
 *
 * <p>A two-finger gesture is watched until it is clear whether the fingers mainly change their
 * distance (a pinch, which zooms the picture) or mainly move together (a scroll, which is left to
 * the other views). Once a gesture is claimed, the other views are told to cancel theirs.
 *
 * <p>With the picture zoomed, one finger pans it when the target allows, and a third finger always
 * moves it.
 */
public final class ZoomGesture {

    public interface Target {
        /** Whether a gesture starting at this point may be watched at all. */
        boolean allowedAt(float x, float y);

        /** Whether the picture is zoomed in. */
        boolean zoomed();

        /** Whether one finger may pan the zoomed picture. */
        boolean oneFingerMoves();

        /** Moves the picture by this much. */
        void pan(float dx, float dy);

        void pinch(float prevDistance, float distance, float prevCx, float prevCy, float cx, float cy);

        /** Tells the other views that the gesture is taken, so they cancel theirs. */
        void cancelOthers();
    }

    // Android's MotionEvent action codes without importing the Android class into the pure logic.
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int MOVE = 2;
    public static final int CANCEL = 3;
    public static final int POINTER_DOWN = 5;
    public static final int POINTER_UP = 6;

    /**
     * WATCH is undecided, SCROLL and PASS leave events to other views, ZOOM, PAN and MOVE_THREE
     * are claimed, and SPENT swallows events until every finger lifts.
     */
    private enum State { IDLE, WATCH, SCROLL, ZOOM, PAN, MOVE_THREE, PASS, SPENT }
    private State state = State.IDLE;

    private final Target target;
    // Movement, in px, beyond which fingers count as moved.
    private final float slopPx;

    // Movement, in px, needed before a two-finger gesture is decided.
    private final float commitPx;

    private float startX, startY;
    private float lastX, lastY;              // for panning the image
    private boolean two;
    private boolean moved;              // did the two fingers move beyond the slop?
    private float startDistance, startCx, startCy;
    private float lastDistance, lastCx, lastCy;

    public ZoomGesture(Target target, float slopPx, float commitPx) {
        this.target = target;
        this.slopPx = slopPx;
        this.commitPx = commitPx;
    }

    /**
     * Whether the current touch is being watched or has been claimed by this gesture.
     */
    public boolean watching() {
        // SCROLL still counts as watching, though its events go to other views.
        return state != State.PASS && state != State.IDLE;
    }

    /**
     * @return true if the event belongs to the gesture and must not be offered to anyone else.
     *
     * If there is no second finger, the centre is the first finger and the distance is 0.
     */
    public boolean onEvent(int action,
                           int pointers,
                           float fx, float fy,
                           float sx, float sy) {
        float distance = pointers > 1 ? (float) Math.hypot(sx - fx, sy - fy) : 0;
        float cx = pointers > 1 ? (fx + sx) / 2 : fx;
        float cy = pointers > 1 ? (fy + sy) / 2 : fy;

        if (action == DOWN) {
            // Only the first finger's position decides whether the touch is watched.
            state = target.allowedAt(fx, fy) ? State.WATCH : State.PASS;
            two = false;
            moved = false;
            lastX = startX = fx;
            lastY = startY = fy;
            return false;  // one finger is left to the other views until something else happens
        }

        // Whether the gesture has been claimed; if so, its end belongs to it as well.
        boolean mine = state == State.ZOOM || state == State.PAN
                || state == State.MOVE_THREE || state == State.SPENT;

        if (action == UP || action == CANCEL) {
            // Every UP or CANCEL ends the gesture, whatever state it was in.
            state = State.IDLE;
            return mine;
        }

        // A third finger on a zoomed picture moves it, whatever the first two were doing.
        if (action == POINTER_DOWN && pointers >= 3
                && state != State.IDLE && state != State.PASS && target.zoomed()) {
            // A claim has already cancelled the others; cancelling again is skipped.
            if (!mine) target.cancelOthers();
            state = State.MOVE_THREE;
            lastX = fx;
            lastY = fy;
            return true;
        }

        switch (state) {
            case WATCH:
                if (action == POINTER_DOWN) {
                    if (pointers == 2) {
                        two = true;
                        startDistance = distance;
                        startCx = cx;
                        startCy = cy;
                    } else {    // more than two fingers without a zoomed picture is not a pinch
                        state = State.PASS;
                    }
                    return false;
                }

                if (action == POINTER_UP) {
                    // moved is set in decide() once the fingers pass the slop.
                    if (two && moved) {
                        // A two-finger gesture that moved is over; the remaining finger must not
                        // start anything.
                        claim(State.SPENT);
                        return true;
                    }
                    // A lift before any real movement hands the rest of the touch to the other
                    // views.
                    state = State.PASS;
                    return false;
                }

                if (action != MOVE) return false;

                if (!two) {
                    // With the picture zoomed, one finger moving past the slop pans it.
                    if (target.zoomed() && target.oneFingerMoves()
                            && Math.hypot(fx - startX, fy - startY) > slopPx) {
                        claim(State.PAN);
                        lastX = fx;
                        lastY = fy;
                        return true;
                    }
                    return false;
                }

                // Any MOVE that is not exactly two fingers is held but not used for the decision.
                if (pointers != 2) return true;

                return decide(distance, cx, cy);

            case ZOOM:
                if (action == POINTER_UP) {
                    // One finger lifted; the other must not start anything new.
                    state = State.SPENT;
                    return true;
                }
                if (action == MOVE && pointers >= 2) {
                    // Passes the previous sample, not the start, so each call applies only the
                    // change since the last MOVE.
                    target.pinch(lastDistance, distance, lastCx, lastCy, cx, cy);
                    remember(distance, cx, cy);
                }
                return true;

            case PAN:
                if (action == POINTER_DOWN && pointers == 2) {
                    // A second finger while panning turns the pan into a pinch.
                    state = State.ZOOM;
                    // The first pinch is measured from where the second finger came down, not from
                    // an old sample.
                    remember(distance, cx, cy);
                    return true;
                }
                // Other events while panning are kept, but only one-finger moves pan.
                if (action != MOVE || pointers != 1) return true;
                target.pan(fx - lastX, fy - lastY);
                lastX = fx;
                lastY = fy;
                return true;

            case MOVE_THREE:
                if (action == POINTER_UP) {
                    state = State.SPENT;
                    return true;
                }
                if (action != MOVE) return true;
                // Only the first pointer's movement moves the picture.
                target.pan(fx - lastX, fy - lastY);
                lastX = fx;
                lastY = fy;
                return true;

            case SPENT:
                // Everything is swallowed until UP or CANCEL resets to IDLE.
                return true;

            case IDLE:
            case PASS:
            default:
                return false;
        }
    }

    /**
     * Decides a two-finger move: a pinch when the distance between the fingers changes clearly more
     * than their centre moves, a scroll when clearly less.
     */
    private boolean decide(float distance, float cx, float cy) {
        float spread = Math.abs(distance - startDistance);
        float slide = (float) Math.hypot(cx - startCx, cy - startCy);
        // Recorded even while still undecided, so a two-finger lift afterwards is treated as a
        // finished gesture.
        if (Math.max(spread, slide) > slopPx) moved = true;
        // Below commitPx the event is kept but nothing is decided.
        if (Math.max(spread, slide) <= commitPx) return true;  // too early to tell

        // Example: spread 30, slide 20 is a pinch (30 ≥ 24); spread 10, slide 20 is a scroll (10 ≤
        // 14); spread 16, slide 20 waits.
        if (spread >= 1.2f * slide) {
            claim(State.ZOOM);
            remember(distance, cx, cy);
            return true;
        }
        if (spread <= 0.7f * slide) {
            // A scroll, unless one finger may pan the zoomed picture anyway.
            if (!target.zoomed() || !target.oneFingerMoves()) {
                state = State.SCROLL;
                return false;
            }
            // ZOOM also moves the picture with the fingers' centre, so a slide on a zoomed picture
            // pans it.
            claim(State.ZOOM);
            remember(distance, cx, cy);
            return true;
        }

        // In between: wait for more movement, then go by whichever is larger.
        if (Math.max(spread, slide) <= commitPx * 2.5f) return true;
        if (spread > slide) {
            claim(State.ZOOM);
            remember(distance, cx, cy);
            return true;
        }
        if (!target.zoomed() || !target.oneFingerMoves()) {
            state = State.SCROLL;
            return false;
        }
        claim(State.ZOOM);
        remember(distance, cx, cy);
        return true;

    }

    /** Takes the gesture and tells the other views to cancel theirs. */
    private void claim(State next) {
        state = next;
        // Runs once per claim; MOVE_THREE cancels for itself only when nothing was claimed.
        target.cancelOthers();
    }

    private void remember(float distance, float cx, float cy) {
        lastDistance = distance;
        lastCx = cx;
        lastCy = cy;
    }
}
