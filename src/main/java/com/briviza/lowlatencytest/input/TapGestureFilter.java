package com.briviza.lowlatencytest.input;

/** Turns a raw touch-event stream into taps, and rejects everything that is not one: pinches
 *  (multi-pointer), drag-to-scroll (movement beyond touch slop), slow presses, and
 *  sequences cancelled by the system. Pure logic with no Android dependencies.
 */
public final class TapGestureFilter {

    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int MOVE = 2;
    public static final int CANCEL = 3;
    /**
     * DOWN through CANCEL use the same values as the matching MotionEvent actions.
     */
    public static final int POINTER_DOWN = 5; // matches MotionEvent.ACTION_POINTER_DOWN

    private final float slopPx;
    private final long maxDurationMs;

    /**
     * Long.MIN_VALUE is the value before any down has been seen.
     */
    private long downTime = Long.MIN_VALUE;
    private float downX;
    private float downY;
    // Down time of the last emitted tap: one down sequence yields at most one tap.
    private long lastEmittedDownTime = Long.MIN_VALUE;
    private boolean tracking;

    public TapGestureFilter(float slopPx, long maxDurationMs) {
        this.slopPx = slopPx;
        this.maxDurationMs = maxDurationMs;
    }

    public static final class Tap {
        public final float x, y;
        public final long downTime, upTime;
        Tap(float x, float y, long downTime, long upTime) {
            this.x = x; this.y = y; this.downTime = downTime; this.upTime = upTime;
        }
    }

    /** Feed one event. Returns a {@link Tap} only when the whole sequence qualifies. */
    public Tap onEvent(int action, int pointerCount, float x, float y, long downTimeMs, long eventTimeMs) {
        switch (action) {
            case DOWN:
                // A down that already has more than one pointer is never tracked.
                tracking = (pointerCount == 1);
                downTime = downTimeMs;
                downX = x;
                downY = y;
                return null;
            case POINTER_DOWN:
                tracking = false; // multi-finger gestures are never taps
                return null;
            case MOVE:
                if (tracking && pointerCount == 1) {
                    double moved = Math.hypot(x - downX, y - downY);
                    // Strictly greater, so a movement of exactly the slop still counts as a tap.
                    if (moved > slopPx) {
                        tracking = false; // drag / scroll
                    }
                } else {
                    tracking = false;
                }
                return null;
            case CANCEL:
                tracking = false;
                return null;
            case UP:
                // With a 500 ms limit, a down at 1000 passes with an up at 1500 but fails with an
                // up at 1501.
                boolean ok = tracking
                        && pointerCount == 1
                        // The up must belong to the tracked down.
                        && downTimeMs == downTime
                        && eventTimeMs - downTime <= maxDurationMs
                        // Reject an up that precedes its down.
                        && eventTimeMs >= downTime
                        && Math.hypot(x - downX, y - downY) <= slopPx
                        // Never emit twice for the same down.
                        && downTimeMs != lastEmittedDownTime;
                // Tracking ends on every up, accepted or not, so a second up without a new down
                // yields nothing.
                tracking = false;
                if (!ok) {
                    return null;
                }
                lastEmittedDownTime = downTime;
                return new Tap(downX, downY, downTime, eventTimeMs);
            default:
                return null;
        }
    }

}
