package com.briviza.lowlatencytest.input;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * Asks for a touch stream to be delivered without the framework's input batching, starting at its
 * DOWN, on Android 11 and later.
 */
public final class Unbuffered {

    private Unbuffered() {
    }

    public static void touch(View view, MotionEvent event) {
        // requestUnbufferedDispatch exists from API 30; asked once at DOWN, it applies to the rest
        // of that touch stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            view.requestUnbufferedDispatch(event);
        }
    }
}
