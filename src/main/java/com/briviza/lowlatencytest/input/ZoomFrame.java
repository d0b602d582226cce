package com.briviza.lowlatencytest.input;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The video frame, with the zoom gesture given the first look at every touch.
 *
 * <p>Events the gesture takes never reach the children; the rest are dispatched as usual. When the
 * gesture claims a touch, the children that had been following it receive ACTION_CANCEL.
 */
public final class ZoomFrame extends FrameLayout {

    private ZoomGesture gesture;
    private final Rect hit = new Rect();
    private MotionEvent current;  // the event currently going through the gesture, so that the
                                 // cancellation built inside it can carry the same coordinates

    public ZoomFrame(Context context) {
        super(context);
    }

    public void setGesture(ZoomGesture gesture) {
        this.gesture = gesture;
    }

    /**
     * Is there a visible, clickable child above the video under this point?
     */
    public boolean controlAt(float x, float y, View video) {
        // From the last child, which is drawn on top, down towards the video.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View child = getChildAt(i);
            // Children before the video lie beneath it and are never considered.
            if (child == video) return false;   // reached the video with nothing clickable in the way
            if (child.getVisibility() != VISIBLE || !child.isClickable()) continue;
            child.getHitRect(hit);
            // The hit rect is in this frame's coordinates, as the touch point is; the casts
            // truncate.
            if (hit.contains((int) x, (int) y)) return true;
        }
        return false;
    }

    /**
     * The gesture has decided what this is; the children that had been under the finger learn about
     * it through ACTION_CANCEL.
     */
    public void cancelChildren() {
        if (current == null) return;
        // A copy, so the event still in flight is left unchanged.
        MotionEvent e = MotionEvent.obtain(current);
        e.setAction(MotionEvent.ACTION_CANCEL);
        // super skips the gesture, so the cancellation reaches only the children.
        super.dispatchTouchEvent(e);
        e.recycle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (gesture == null) return super.dispatchTouchEvent(e);

        int action = e.getActionMasked();
        int n = e.getPointerCount();
        // Set only while the gesture runs, so cancelChildren() at any other time does nothing.
        current = e;
        boolean taken = gesture.onEvent(action,
                n,
                e.getX(0), e.getY(0),
                n > 1 ? e.getX(1) : 0,
                n > 1 ? e.getY(1) : 0);
        current = null;
        if (taken) return true;

        // A DOWN no child takes is still kept while the gesture is watching, so the rest of the
        // stream keeps arriving here.
        if (super.dispatchTouchEvent(e)) return true;
        // Keeping the DOWN makes this view the target for the rest of the stream.
        return action == MotionEvent.ACTION_DOWN && gesture.watching();
    }
}
