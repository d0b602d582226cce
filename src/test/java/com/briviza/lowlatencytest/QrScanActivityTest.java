package com.briviza.lowlatencytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.briviza.lowlatencytest.stubs.QrCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
    private static final String LINK =
            "briviza://pair?host=192.168.77.2&port=47990&name=Desk%20PC&code=731946&fp=3f9a0c21d4e7b85a";

    /** Keeps the main looper going in real time until the activity finishes, at most ms. */
    private static void run(Activity activity, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void scanReturnsTheCodesText() throws InterruptedException {
        QrCamera.install(LINK);
        ActivityController<QrScanActivity> scan = Robolectric.buildActivity(QrScanActivity.class).setup();
        run(scan.get(), 5000);
        ShadowActivity shadow = shadowOf(scan.get());
        scan.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(LINK, shadow.getResultIntent().getStringExtra(QrScanActivity.EXTRA_TEXT));
    }

    @Test
    public void cancelReturnsCanceled() throws InterruptedException {
        QrCamera.install("");
        ActivityController<QrScanActivity> scan = Robolectric.buildActivity(QrScanActivity.class).setup();
        run(scan.get(), 500);
        assertFalse(scan.get().isFinishing());
        Views.find(scan.get().getWindow().getDecorView(), "CANCEL").performClick();
        ShadowActivity shadow = shadowOf(scan.get());
        assertTrue(scan.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        scan.pause().stop().destroy();
    }
}
