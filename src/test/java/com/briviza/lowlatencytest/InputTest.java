/*
 * Drives the stream screen through Robolectric against a separate Pc process, then checks the
 * lines that process prints. Each test starts from PairingTest.atHome and a Pc started with a
 * password. stream() connects by typed address and password, then waits for mouse mode. After
 * that, touch builds raw MotionEvents in window coordinates, dispatches them to the activity and
 * advances the main looper between events. pcGets consumes the Pc's printed lines until one
 * matches, so expected lines must be awaited in the order they are printed. Expected points are PC
 * pixels of a 1280 by 720 picture.
 */
package com.briviza.lowlatencytest;

import static com.briviza.lowlatencytest.PairingTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.HomeWifi;

/** Mouse, touch, typing, gamepad and zoom on the stream screen, as the PC stand-in receives them. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * Home activity from atHome. The restart test replaces it, so leave() destroys whichever one
     * is current.
     */
    private ActivityController<MainActivity> home;
    private Pc pc;
    /**
     * Down time of the current gesture. It is set on ACTION_DOWN and reused by every later event
     * until the next down, so all events of one gesture share one down time.
     */
    private long downAt;

    @Before
    public void phone() throws Exception {
        home = PairingTest.atHome();
        // stream() types this same password into the connect dialog.
        pc = new Pc("--password", "open sesame");
    }

    @After
    public void leave() throws Exception {
        home.pause().stop().destroy();
        pc.close();
    }

    /** Connects to the PC by its typed address; Mouse turns on once it is connected. */
    private MainActivity stream() throws Exception {
        View screen = home.get().getWindow().getDecorView();
        // Typing the Pc's home Wi-Fi address makes the connect go straight to it.
        Views.field(screen, "PC address (only if it is not found)").setText(HomeWifi.pcAddress());
        MainActivityTest.click(screen, "Connect");
        // Connect opens a password dialog, and its positive button submits the typed password.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Views.field(dialog.getWindow().getDecorView(), "Password").setText("open sesame");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // until polls for up to 20 seconds while the main looper runs, until the status naming the
        // address is on screen.
        until("connected", () -> Views.find(screen, "Connected: " + HomeWifi.pcAddress()) != null);
        // Waiting for this line also drops the Pc's earlier output, so later pcGets calls start
        // after the connect.
        pcGets("Mouse on");
        return home.get();
    }

    /**
     * Walks a fixed path of first children from the content view: the stream layout, then its
     * first child, then the picture view. Any change in the child order of the stream screen
     * breaks this lookup.
     */
    private View video() {
        ViewGroup stream = (ViewGroup) ((ViewGroup) home.get().findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) stream.getChildAt(0)).getChildAt(0);
    }

    /** One touch event with fingers at these points (x, y pairs) of the view, as the screen sends it. */
    private void touch(View on, int action, float... xy) {
        int[] at = new int[2];
        // The given points are relative to the view. Adding its window location makes them window
        // coordinates, which Activity.dispatchTouchEvent takes.
        on.getLocationInWindow(at);
        // Each x, y pair is one finger. An odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the argument order, so a finger keeps its id across events only
            // if callers keep its place in the list.
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = at[0] + xy[2 * i];
            points[i].y = at[1] + xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downAt = now;
        // After the coordinates: no meta or button state, precision 1 on both axes, device 0, no
        // edge flags, touchscreen source and no flags.
        MotionEvent event = MotionEvent.obtain(downAt, now, action, n, ids, points, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        home.get().dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool after dispatch, so nothing may hold on to it.
        event.recycle();
        // Advancing the paused main looper by 20 ms runs posted work and moves the clock, so each
        // event is timed later than the one before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * A down and an up at one point, 20 ms apart because of the looper step in touch.
     */
    private void tap(View on, float x, float y) {
        touch(on, MotionEvent.ACTION_DOWN, x, y);
        touch(on, MotionEvent.ACTION_UP, x, y);
    }

    private void press(String text) {
        Views.press(home.get(), text);
    }

    /** Waits for the PC to print this line, the phone going on meanwhile. */
    private void pcGets(String line) throws Exception {
        // printed drops every line it reads until one matches, and until keeps calling it while
        // the looper runs. A line printed before an earlier awaited one is therefore already gone.
        until(line, () -> pc.printed(line));
    }

    @Test
    public void mouseClicksWhereTappedItsAckSetsTheRoundTripThenDragsAndScrolls() throws Exception {
        MainActivity phone = stream();
        View video = video();
        // A quarter across and half down maps to 320,360 in the 1280 by 720 picture.
        float w = video.getWidth(), h = video.getHeight();
        tap(video, w / 4, h / 2);
        pcGets("Mouse click at 320,360");
        // The round trip value appears once the click's acknowledgement has come back. The input
        // status then carries an ack part.
        until("the round trip", () -> phone.mouse.controlsRoundTripP90() != null);
        assertTrue(phone.inputStatus, phone.inputStatus.contains(" | ack "));

        // Down, a move and an up reach the PC as a press, a move and a release rather than a
        // click.
        touch(video, MotionEvent.ACTION_DOWN, w / 4, h / 2);
        touch(video, MotionEvent.ACTION_MOVE, w / 2, h / 2);
        touch(video, MotionEvent.ACTION_UP, w / 2, h / 2);
        pcGets("Mouse button down at 320,360");
        pcGets("Mouse move at 640,360");
        pcGets("Mouse button up at 640,360");

        touch(video, MotionEvent.ACTION_DOWN, w / 2, h / 4);
        // A second finger goes down 40 px to the right. Six moves then carry both fingers 10 px
        // further down each, 60 px in all, which is expected to reach the PC as the wheel turning
        // up.
        touch(video, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 2, h / 4, w / 2 + 40, h / 4);
        for (int step = 1; step <= 6; step++) {
            touch(video, MotionEvent.ACTION_MOVE, w / 2, h / 4 + step * 10, w / 2 + 40, h / 4 + step * 10);
        }
        touch(video, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 2, h * .4f, w / 2 + 40, h * .4f);
        touch(video, MotionEvent.ACTION_UP, w / 2, h * .4f);
        pcGets("Mouse wheel up ");

        // Taps only: the tap-only mouse owns the picture's touches.
        press("Menu");
        press("Settings");
        press("Taps only");
        press("Back to stream");
        // Going back to the stream turns the mouse on again. Waiting for that line keeps the click
        // check after it.
        pcGets("Mouse on");
        tap(video, w / 2, h / 2);
        pcGets("Mouse click at 640,360");
    }

    @Test
    public void touchSendsContactsAndARefusalShowsItsText() throws Exception {
        stream();
        press("Menu");
        // Touch mode switches the PC's mouse off.
        press("Touch");
        pcGets("Mouse off");
        View video = video();
        tap(video, video.getWidth() / 2f, video.getHeight() / 2f);
        // The tap is reported as contact 1 at the centre, then as its release.
        pcGets("Touch: contact 1 at 640,360");
        pcGets("Touch: no fingers; contact 1 tapped at 640,360");

        // This console command makes the PC refuse touch. The next tap must then bring the refusal
        // text up as a toast.
        pc.say("input touch off");
        tap(video, video.getWidth() / 2f, video.getHeight() / 2f);
        until("the refusal", () -> "This PC did not accept touch input. Use Mouse mode.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void typedTextAndAKeyWithAModifierReachThePc() throws Exception {
        MainActivity phone = stream();
        press("Keyboard");
        // Keyboard gives focus to a text field, and appending to that field counts as typing.
        EditText field = (EditText) phone.getWindow().getDecorView().findFocus();
        field.append("hello");
        pcGets("Text: \"hello\"");
        // After Ctrl, the next typed character is expected as a key with Ctrl rather than as text.
        press("Ctrl");
        field.append("c");
        pcGets("Key Ctrl+C");
    }

    @Test
    public void gamepadPressAndAHardwareControllersButtonReachThePc() throws Exception {
        MainActivity phone = stream();
        press("Menu");
        press("Gamepad");
        pcGets("Gamepad on (Xbox controller)");
        // Idling lets the pad be laid out, because the touch point below is computed from its
        // size.
        shadowOf(Looper.getMainLooper()).idle();
        View pad = phone.pad;
        float m = Math.min(pad.getWidth(), pad.getHeight());
        // The point is a fixed fraction of the pad's width and height plus an offset scaled by its
        // shorter side. Because of that scaling, it stays on the A button for any pad size.
        touch(pad, MotionEvent.ACTION_DOWN, .67f * pad.getWidth(), .42f * pad.getHeight() + 1.4f * .09f * m);
        pcGets("Gamepad: A");
        touch(pad, MotionEvent.ACTION_UP, .67f * pad.getWidth(), .42f * pad.getHeight() + 1.4f * .09f * m);
        pcGets("Gamepad: nothing pressed");

        long now = SystemClock.uptimeMillis();
        // A B key down from a gamepad source, device 7, goes through the activity's key dispatch
        // like a hardware controller's press.
        phone.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        pcGets("Gamepad: B");

        // The PC's report of its controller, and its rumble.
        until("the controller on the PC", () -> phone.inputStatus.startsWith("Pad (Xbox controller on the PC) ON"));
        // Robolectric's vibrator shadow must report 2000 ms after the Pc's rumble command.
        pc.say("rumble 200 100");
        until("the rumble", () -> shadowOf(phone.getSystemService(Vibrator.class)).getMilliseconds() == 2000);
    }

    @Test
    public void aGamepadLayoutEditIsKeptAfterARestart() throws Exception {
        MainActivity phone = stream();
        press("Menu");
        press("Gamepad");
        press("Menu");
        press("Settings");
        // The layout editor turns the PC's gamepad off until DONE.
        press("Gamepad layout");
        pcGets("Gamepad off");
        View pad = phone.pad;
        // Same A-button point as in the gamepad test. The drag below moves it 40 px left and 30 px
        // up.
        float x = .67f * pad.getWidth(), y = .42f * pad.getHeight() + 1.4f * .09f * Math.min(pad.getWidth(), pad.getHeight());
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        touch(pad, MotionEvent.ACTION_MOVE, x - 40, y - 30);
        touch(pad, MotionEvent.ACTION_UP, x - 40, y - 30);
        press("DONE");
        pcGets("Gamepad on (Xbox controller)");
        // The serialized layout must hold an A entry, so the check after the restart compares a
        // real edit.
        String edited = phone.pad.layout().serialize();
        assertTrue(edited, edited.contains(";A="));

        // The activity is destroyed and rebuilt while the Pc keeps running, and stream()
        // reconnects. The rebuilt pad must serialize the same layout, so the edit has to outlive
        // the activity.
        home.pause().stop().destroy();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(edited, stream().pad.layout().serialize());
    }

    @Test
    public void aPinchZoomsThePictureAndATapLandsWhereItShows() throws Exception {
        stream();
        // Touches go to the frame that holds the picture. getLeft and getTop give the picture's
        // centre in frame coordinates, and touch then turns these into window coordinates.
        View video = video(), frame = (View) video.getParent();
        float w = video.getWidth(), cx = video.getLeft() + w / 2, cy = video.getTop() + video.getHeight() / 2f;
        touch(frame, MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch(frame, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 20, cy, cx + 20, cy);
        // The fingers spread from 40 px apart to 160 px apart over six moves.
        for (int spread = 30; spread <= 80; spread += 10) {
            touch(frame, MotionEvent.ACTION_MOVE, cx - spread, cy, cx + spread, cy);
        }
        touch(frame, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 80, cy, cx + 80, cy);
        touch(frame, MotionEvent.ACTION_UP, cx - 80, cy);
        assertTrue(video.getWidth() > 1.5f * w);

        // Where three quarters of the whole picture showed, a part nearer its middle shows now.
        float x = cx + w / 4;
        tap(frame, x, cy);
        // The expected pixel comes from where the tap falls within the zoomed picture's current
        // bounds, not from the picture as it was before the pinch.
        pcGets("Mouse click at " + shown((x - video.getLeft()) / video.getWidth(), 1280) + ","
                + shown((cy - video.getTop()) / video.getHeight(), 720));
    }

    /** The PC's pixel at this fraction of the picture. */
    private static int shown(float fraction, int size) {
        // The fraction is cut to steps of 1/65536 before scaling. For 0.75 and 1280: 49152 * 1280
        // / 65536 = 960. Every product stays at most 65536 * 1280, which fits an int.
        return (int) Math.floor(fraction * 65536) * size / 65536;
    }
}
