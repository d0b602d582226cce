/*
 * Drives MainActivity through a live stream against a Pc process, checking what the screen shows,
 * what the phone asks the PC for in its "Picture:" log lines, and what the session report copied
 * to the clipboard holds. Each test gets a fresh home controller from PairingTest.atHome and tears
 * it down afterwards. The helpers all act on that one controller: connect must run first, since
 * the menu, report and leave helpers work on the stream screen. Commands go to the PC with say,
 * and its replies are waited for with await, while screen changes are polled with
 * PairingTest.until.
 */
package com.briviza.lowlatencytest;

import static com.briviza.lowlatencytest.PairingTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.EglRenderer;

import stubs.HomeWifi;

/** On the stream: the PC's notices, the bubble's menu and settings, the picture adapting, keeping Wi-Fi awake. */
@RunWith(RobolectricTestRunner.class)
public class StreamScreenTest {
    /**
     * Picks the bitrate out of a picture line: "Picture: high, 60 fps, 720p, 10000 kbps at home"
     * gives group 1 as "10000". Digits must follow ", " directly, so a later ", at most 3500 kbps"
     * never matches.
     */
    private static final Pattern KBPS = Pattern.compile(", (\\d+) kbps");
    private ActivityController<MainActivity> home;

    @Before
    public void phone() throws Exception {
        home = PairingTest.atHome();
    }

    @After
    public void leave() {
        home.pause().stop().destroy();
    }

    private String shown() {
        return Views.shown(Views.top(home.get()));
    }

    private void tap(String text) {
        Views.press(home.get(), text);
    }

    /** Connect, with the PC's password: to the PC at its typed address, or (null) the paired one. */
    private void connect(String address) throws InterruptedException {
        // Only a given address is typed; with null the field is left as it is, so Connect goes to
        // the paired PC.
        if (address != null) Views.field(Views.top(home.get()), "PC address (only if it is not found)").setText(address);
        tap("Connect");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Views.field(dialog.getWindow().getDecorView(), "Password").setText("open sesame");
        // This press is looked up from Views.top again, with the password dialog now open, so it
        // is expected to hit the dialog's Connect button.
        tap("Connect");
        // "Connected" also matches "Connected through the internet", so the same wait serves both
        // home and away.
        until("streaming", () -> shown().contains("Connected"));
    }

    private void leaveStream() {
        // The first Back only warns, as StreamTest checks, and the second leaves; idling
        // afterwards runs the queued work before the next step.
        home.get().onBackPressed();
        home.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The session report, as Copy session report puts it on the clipboard, once it holds this. */
    private String report(String holding) throws InterruptedException {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        tap("Menu");
        tap("Settings");
        // The copy is repeated inside the wait because each copy is a snapshot of the report at
        // that moment; the wait ends once a copy holds the text.
        until(holding, () -> {
            tap("Copy session report");
            return clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(holding);
        });
        // Closes the settings that were opened above.
        home.get().onBackPressed();
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The bitrate of the first picture the phone asks the PC for below this one. */
    private static long asksBelow(Pc pc, long kbps) throws Exception {
        // Reads each next picture line and returns the first bitrate below kbps, skipping lines
        // that do not match or are not lower. For example, with kbps 10000, "10000 kbps at home"
        // is skipped and "7000 kbps" returns 7000. It has no limit of its own, so it waits as long
        // as await does.
        for (long asked = kbps; ; ) {
            Matcher m = KBPS.matcher(pc.await("Picture: "));
            if (m.find() && (asked = Long.parseLong(m.group(1))) < kbps) return asked;
        }
    }

    @Test
    public void noticesSettingsFiguresAndReportsOnTheStream() throws Exception {
        try (Pc pc = new Pc("--password", "open sesame")) {
            connect(HomeWifi.pcAddress());
            // The first request carries the defaults: high, 60 fps, 720p, 10000 kbps at home.
            pc.await("Picture: high, 60 fps, 720p, 10000 kbps at home, repair 0%: sending 1280x720 at 60 fps");
            pc.say("program away");
            until("the notice", () -> shown().contains(StreamNotice.AWAY + "\n" + StreamNotice.AWAY_SUB));
            // Back to the program and away again at once: the notice starting to fade out stays.
            pc.say("program front");
            pc.say("program away");
            // The real sleep lets the PC's messages reach the phone; the second of looper time
            // then plays out the fade that would hide the notice.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(shown().contains(StreamNotice.AWAY));
            pc.say("program front");
            until("the notice gone", () -> !shown().contains(StreamNotice.AWAY));
            pc.say("rights mouse,files");
            until("the rights", () -> shown().contains("Mouse: on   Keyboard: off   Controller: off\nFiles: on"));

            tap("Menu");
            tap("Settings");
            tap("Low");
            tap("30");
            // Low at 30 fps also caps the PC at 3500 kbps.
            pc.await("Picture: low, 30 fps, 720p, 10000 kbps at home, repair 0%: sending 1280x720 at 30 fps, at most 3500 kbps");
            tap("Network line");
            tap("Performance details");
            home.get().onBackPressed();
            until("the figures", () -> shown().contains("Resolution: 1280x720") && shown().contains("Codec: VP8")
                    && shown().contains("Wi-Fi ping "));
            // "(acked)" shows the PC confirmed the new picture settings; report waits until a copy
            // holds it.
            assertTrue(Pattern.compile("\nPicture: low, 30 fps, 720p, \\d+ kbps at home, repair \\d+% \\(acked\\)\n")
                    .matcher(report("(acked)")).find());

            tap("Menu");
            tap("Report freeze");
            assertEquals("Sent to the PC. Thank you.", ShadowToast.getTextOfLatestToast());
            pc.await("Phone report: FREEZE REPORT | last 30 s: ");

            leaveStream();
            connect(HomeWifi.pcAddress());
            // After reconnecting, the Low and 30 choices and the network line are still in force.
            pc.await("Picture: low, 30 fps, 720p");
            until("the network line kept", () -> shown().contains("Wi-Fi ping "));
        }
    }

    @Test
    public void lossLowersTheBitrateAtHomeAndAwayAndAStallAsksForAKeyframe() throws Exception {
        // --internet makes the PC reachable once the phone is away from home.
        try (Pc pc = new Pc("--password", "open sesame", "--internet", HomeWifi.pcInternet())) {
            connect(HomeWifi.pcAddress());
            pc.await("Picture: high, 60 fps, 720p, 10000 kbps at home");
            pc.say("loss 20");
            asksBelow(pc, 10000);
            pc.say("loss 0");
            pc.await("Picture: high, 60 fps, 720p, 10000 kbps at home");
            pc.say("stall");
            // A stall must first be seen as 0.3 s without picture packets, and only then is a
            // keyframe asked for.
            pc.await("Picture packets dropped for 0.3 s");
            pc.await("Keyframe asked");

            leaveStream();
            HomeWifi.away(RuntimeEnvironment.getApplication());
            // Away from home, the internet link re-pairs the PC, so connect(null) reaches it
            // without a typed address.
            PairingTest.paste(home.get().getWindow().getDecorView(), pc.internetLink);
            until("paired", () -> "Paired with Office PC. Press Connect.".equals(ShadowToast.getTextOfLatestToast()));
            connect(null);
            assertTrue(shown().contains("Connected through the internet: Office PC"));
            // Away, the first request starts at 2000 kbps, and loss must push it lower.
            pc.await("Picture: high, 60 fps, 720p, 2000 kbps, repair 0%");
            pc.say("loss 20");
            asksBelow(pc, 2000);
        }
    }

    @Test
    public void theLowLatencyLockIsHeldWhileStreamingAndTheKeepAwakeTrialsChoiceIsKept() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        try (Pc pc = new Pc("--password", "open sesame")) {
            connect(HomeWifi.pcAddress());
            // Exactly one Wi-Fi lock is held while streaming; a pause releases it, and a resume
            // takes it again.
            assertEquals(1, shadowOf(wifi).getActiveLockCount());
            home.pause();
            assertEquals(0, shadowOf(wifi).getActiveLockCount());
            home.resume();
            assertEquals(1, shadowOf(wifi).getActiveLockCount());
            // Turns of 30 s on and off, each kept at 20 pictures a second or more: a second passes every 24 pictures.
            for (int second = 0; second < 270; second++) {
                // Each loop pass waits for 24 real frames, then advances the looper by one second.
                // That makes 270 seconds, which is nine 30-second turns.
                long frames = EglRenderer.framesReceived();
                while (EglRenderer.framesReceived() < frames + 24) Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            String tested = report("Keep Wi-Fi awake: tested: ");
            // Whichever choice the trial reports as tested must be reported as kept on the next
            // connection.
            String kept = tested.contains("Keep Wi-Fi awake: tested: on") ? "on" : "off";
            leaveStream();
            connect(HomeWifi.pcAddress());
            report("Keep Wi-Fi awake: kept " + kept);
        }
    }
}
