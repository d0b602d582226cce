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
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import stubs.Services;

/**
 * The start on this machine: runs MainActivity under Robolectric with its main looper going in real
 * time for -Dstart.seconds, pressing the buttons named in -Dstart.taps (comma-separated labels, one a
 * second, or once it shows, on the activity showing then, also after a recreate, as a user would;
 * an entry hint=text types the text into the field with that hint, =text types it into the field
 * that has the focus, @x y taps the screen at those fractions of its width and height, Back presses
 * the phone's Back key), then saves the window (and a dialog over it) as a PNG at -Dstart.png, and
 * prints what the app put on the clipboard. A missing or disabled button stops it.
 * The phone is on the home Wi-Fi stand-in (with -Dstart.away, on mobile data through the internet
 * stand-in; with -Dstart.away=after-taps, it leaves home after the taps), with -Dstart.clip on its
 * clipboard.
 * With -Dstart.qr the phone's back camera sees a QR code holding that text.
 * The phone's decoders are the stand-ins; the document picker offers the folder of -Dstart.pick and
 * answers with that file, or with that folder when a folder is asked for. The services the app
 * starts run.
 * Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        String away = System.getProperty("start.away");
        if (away == null || away.equals("after-taps")) HomeWifi.join(RuntimeEnvironment.getApplication());
        else HomeWifi.away(RuntimeEnvironment.getApplication());
        String clip = System.getProperty("start.clip", "");
        if (!clip.isEmpty()) {
            RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("link", clip));
        }
        String qr = System.getProperty("start.qr");
        if (qr != null) QrCamera.install(qr);
        PhoneDecoders.install();
        Services.install();
        File pick = new File(System.getProperty("start.pick", "clip.mp4")).getAbsoluteFile();
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY).folder = pick.getParentFile();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String taps = System.getProperty("start.taps", "");
        for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
            run(1);
            Activity activity = main.get();
            if (label.trim().equals("Back")) {
                // As Android delivers it: to the window on top, the dialog showing or else the activity's.
                View top = Views.top(activity);
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    top.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                }
                continue;
            }
            if (label.trim().startsWith("@")) {
                String[] at = label.trim().substring(1).split(" ");
                touch(activity, Float.parseFloat(at[0]), Float.parseFloat(at[1]));
                continue;
            }
            int typed = label.indexOf('=');
            if (typed == 0) {
                // "=text" types into the field that has the focus, as the phone's keyboard does.
                View focus = activity.getWindow().getDecorView().findFocus();
                if (!(focus instanceof EditText)) throw new AssertionError("No field has the focus for " + label);
                ((EditText) focus).append(label.substring(1));
                continue;
            }
            if (typed > 0) {
                // "hint=text" types the text into the field with that hint.
                EditText field = Views.field(Views.top(activity), label.substring(0, typed).trim());
                if (field == null) throw new AssertionError("No field " + label.substring(0, typed));
                field.setText(label.substring(typed + 1));
                continue;
            }
            // Longer while the button is not there yet (as while pairing), up to -Dstart.seconds.
            long shown = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "5"));
            View button = Views.find(Views.top(activity), label.trim());
            while (button == null && System.currentTimeMillis() < shown) {
                run(1);
                activity = main.get();
                button = Views.find(Views.top(activity), label.trim());
            }
            if (button == null) throw new AssertionError("No button " + label + " on the screen");
            if (!button.isEnabled()) throw new AssertionError("Button " + label + " is disabled");
            // A tap on a text lands on the row or button that holds it; on a text in none, it only waited for it.
            while (!button.isClickable() && button.getParent() instanceof View) button = (View) button.getParent();
            if (button.hasOnClickListeners()) button.performClick();
            else if (button.isClickable()) Views.tap(button);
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
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(
                        Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction()) ? Documents.tree() : Documents.uri(pick.getName())));
            }
        }
        if ("after-taps".equals(away)) HomeWifi.away(RuntimeEnvironment.getApplication());
        run(Long.parseLong(System.getProperty("start.seconds", "5")));
        View decor = main.get().getWindow().getDecorView();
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
        ClipData copied = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip();
        CharSequence text = copied == null ? null : copied.getItemAt(0).getText();
        if (text != null && !text.toString().equals(clip)) System.out.println("Clipboard:\n" + text);
    }

    /** A finger's tap at these fractions of the screen's width and height, held for a tenth of a second. */
    private static void touch(Activity activity, float x, float y) {
        View screen = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    x * screen.getWidth(), y * screen.getHeight(), 0);
            activity.dispatchTouchEvent(touch);
            touch.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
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
