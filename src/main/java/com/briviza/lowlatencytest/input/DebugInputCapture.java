/*
 * Installs touch, generic-motion, key and captured-pointer listeners on a view at construction,
 * each returning false. close() first turns capture off, then detaches those listeners and the
 * long-click listener, leaving the view without them.
 */
package com.briviza.lowlatencytest.input;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/** Debug input hooks on a view; every listener leaves its events unconsumed. */
public final class DebugInputCapture implements AutoCloseable {
    private final View view;
    private final StreamInputSink sink;
    private boolean enabled;

    public DebugInputCapture(View target) {
        view = target;
        this.sink = event -> {};
        GestureDetector longPress = new GestureDetector(target.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent event) {
                }
            });
        // Lets the view take focus in touch mode, so key events reach its key listener after a
        // touch.
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener((v, event) -> false);
        view.setOnGenericMotionListener((v, event) -> false);
        view.setOnKeyListener((View v, int key, KeyEvent event) -> false);
        view.setOnCapturedPointerListener((v, event) -> false);
    }

    // Capture always stays off, whatever is requested.
    public void setEnabled(boolean on) {
        enabled = false;
        // Ends any pointer capture the view currently holds.
        view.releasePointerCapture();
    }

    @Override
    public void close() {
        // Releases pointer capture before the listeners are removed.
        setEnabled(false);
        view.setOnTouchListener(null);
        view.setOnGenericMotionListener(null);
        view.setOnKeyListener(null);
        view.setOnCapturedPointerListener(null);
        view.setOnLongClickListener(null);
    }
}
