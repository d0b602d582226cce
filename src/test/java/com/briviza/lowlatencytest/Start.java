package com.briviza.lowlatencytest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreStandIn;
import stubs.Documents;
import stubs.HomeWifi;
import stubs.PhoneDecoders;
import stubs.QrCamera;

/**
 * The start on this machine: runs MainActivity under Robolectric with its main looper going in real
 * time for -Dstart.seconds, pressing the buttons named in -Dstart.taps (comma-separated labels, one a
 * second, as a user would; an entry hint=text types the text into the field with that hint, and
 * Back presses the phone's Back key), then
 * saves the window (and a dialog over it) as a PNG at -Dstart.png.
 * The phone is on the home Wi-Fi stand-in, with -Dstart.clip on its clipboard.
 * With -Dstart.qr the phone's back camera sees a QR code holding that text.
 * The phone's decoders are the stand-ins; the document picker offers the folder of -Dstart.pick and
 * answers with that file.
 * Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        HomeWifi.join(RuntimeEnvironment.getApplication());
        String clip = System.getProperty("start.clip", "");
        if (!clip.isEmpty()) {
            RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("link", clip));
        }
        String qr = System.getProperty("start.qr");
        if (qr != null) QrCamera.install(qr);
        PhoneDecoders.install();
        File pick = new File(System.getProperty("start.pick", "clip.mp4")).getAbsoluteFile();
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY).folder = pick.getParentFile();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String taps = System.getProperty("start.taps", "");
        for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
            run(1);
            if (label.trim().equals("Back")) {
                activity.onBackPressed();
                continue;
            }
            int typed = label.indexOf('=');
            if (typed > 0) {
                // "hint=text" types the text into the field with that hint.
                EditText field = Views.field(Views.top(activity), label.substring(0, typed).trim());
                if (field == null) throw new AssertionError("No field " + label.substring(0, typed));
                field.setText(label.substring(typed + 1));
                continue;
            }
            View button = Views.find(Views.top(activity), label.trim());
            if (button == null) throw new AssertionError("No button " + label + " on the screen");
            button.performClick();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                // The scanner: it runs until its camera finds the code, or until -Dstart.seconds pass.
                ActivityController<QrScanActivity> scanner = Robolectric.buildActivity(QrScanActivity.class, started.intent).setup();
                long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "5"));
                while (!scanner.get().isFinishing() && System.currentTimeMillis() < end) run(1);
                shadowOf(activity).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(),
                        shadowOf(scanner.get()).getResultIntent());
                scanner.pause().stop().destroy();
            } else if (started != null) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri(pick.getName())));
            }
        }
        run(Long.parseLong(System.getProperty("start.seconds", "5")));
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.getWindow().getDecorView().draw(canvas);
        String path = System.getProperty("start.png", "start.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    /** Keeps the paused main looper going in real time. */
    private static void run(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
