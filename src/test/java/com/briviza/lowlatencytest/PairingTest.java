/*
 * Drives pairing, the list of paired PCs and the home screen's status line through Robolectric
 * against Pc processes started in each test. atHome prepares the key store, the home Wi-Fi and the
 * seen guide before building the activity, and InputTest reuses it. Pairing links reach the phone
 * through the clipboard in paste, and QR codes through scan. scan plays the scanner activity and
 * hands its result back to the home activity. Waits go through until, which polls a condition
 * while running the main looper, and on timeout reports the message shown last.
 */
package com.briviza.lowlatencytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.briviza.lowlatencytest.secure.AndroidDevice;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStoreStandIn;
import stubs.HomeWifi;
import stubs.QrCamera;

/**
 * Pairing, your PCs and the status line, against the PC stand-in on the home Wi-Fi stand-in, and away
 * from home through the internet stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * Rebuilt by atHome before each test.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void phone() throws Exception {
        home = atHome();
    }

    /** The phone with its key, on the home Wi-Fi, past the guide, showing the home screen. */
    static ActivityController<MainActivity> atHome() throws Exception {
        // These steps run before the activity is built, so its setup already sees the key store,
        // the network and the seen guide.
        AndroidKeyStoreStandIn.install();
        HomeWifi.join(RuntimeEnvironment.getApplication());
        MainActivityTest.guideSeen();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void leave() {
        home.pause();
    }

    /**
     * Polls the condition until it holds or 20 seconds of wall time pass. Each round advances the
     * paused main looper by 50 ms and also sleeps 50 ms of real time. The phone's posted work
     * runs, and the separate PC process and network threads get real time to answer.
     */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            // The failure names what was awaited and the text of the alert dialog shown last.
            if (System.currentTimeMillis() > end) throw new AssertionError("Never: " + what + "; shown: " + told());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private View screen() {
        return home.get().getWindow().getDecorView();
    }

    private void showsSoon(String text) throws InterruptedException {
        until(text, () -> Views.find(screen(), text) != null);
    }

    private void paste(String text) {
        paste(screen(), text);
    }

    /** Pastes the text as the pairing link, as a user does. */
    static void paste(View screen, String text) {
        // The clipboard holds the link before Pair with a link is clicked. The positive button of
        // the dialog that follows submits it.
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("link", text));
        MainActivityTest.click(screen, "Pair with a link");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Points the camera at a QR code holding the text, in the scanner that the home screen opened;
     * with no text, the user presses CANCEL.
     */
    private void scan(String text) throws Exception {
        // The scanner is built from the intent the home screen started for a result, so its result
        // can be handed back against that same request.
        Intent started = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        // The camera is set up with the code before the scanner is set up, so the scanner starts
        // with the code in view.
        QrCamera.install(text);
        ActivityController<QrScanActivity> scanner = Robolectric.buildActivity(QrScanActivity.class, started).setup();
        // An empty text means there is no code to find, so the user cancels instead.
        if (text.isEmpty()) MainActivityTest.click(scanner.get().getWindow().getDecorView(), "CANCEL");
        until("scanned", () -> scanner.get().isFinishing());
        // Robolectric does not pass results between separately built activities, so the scanner's
        // result code and intent are delivered to the home activity by hand.
        shadowOf(home.get()).receiveResult(started, shadowOf(scanner.get()).getResultCode(),
                shadowOf(scanner.get()).getResultIntent());
        scanner.pause().stop().destroy();
    }

    private static String told() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when the latest alert is not showing, so a closed dialog's old message never
        // satisfies a check.
        return d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
    }

    private static void paired(String name) throws Exception {
        // Pairing counts as done once the toast names the PC.
        until("paired", () -> ("Paired with " + name + ". Press Connect.").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pairsAfterApprovalAndShowsWhatThePcIsDoing() throws Exception {
        // With --approve ask, pairing waits for the Pc console's approve or refuse.
        try (Pc pc = new Pc("--approve", "ask", "--name", "Office PC")) {
            paste(pc.link);
            // The phone first tells its user to approve on the PC. Only after that is the request
            // awaited and approved.
            until("asked to approve", () -> told().equals("Now approve this phone in Sila Host on your PC."));
            pc.await("Pairing request from ");
            pc.say("approve");
            paired("Office PC");
            assertNotNull(Views.find(screen(), "Office PC"));
            assertNotNull(Views.find(screen(), "PAIRED"));
            assertEquals("Office PC", AndroidDevice.savedPairing(home.get()).name);

            // The status line follows the PC: sharing, then in use by another device, then this
            // phone removed.
            showsSoon("●  Ready: your PC is sharing. Press Connect.");
            pc.say("busy Tablet");
            showsSoon("●  In use by Tablet");
            pc.say("remove");
            showsSoon("●  This phone was removed on the PC. Pair it again.");
        }
    }

    @Test
    public void explainsCodesAndRefusals() throws Exception {
        // A two-digit key is rejected while the paste is handled, so the message is checked
        // without until.
        paste("briviza://pair?v=1&host=10.203.77.2&port=47800&key=12");
        assertEquals("The pairing code is damaged; show it again on the PC.", told());

        try (Pc pc = new Pc("--approve", "ask")) {
            String link = pc.link;
            paste(link);
            pc.await("Pairing request from ");
            pc.say("refuse");
            until("refused", () -> told().startsWith("Pairing did not finish: The PC owner did not approve this phone."));
            // A refused request stores no pairing.
            assertNull(AndroidDevice.savedPairing(home.get()));

            // Using the same link again is rejected as a spent code.
            paste(link);
            until("old code", () -> told().startsWith("Pairing did not finish: This pairing code is wrong, expired or already used."));

            // A 64-hex-digit fingerprint that differs from the PC's makes the secure check fail
            // even though the PC answered.
            paste(pc.link.replaceFirst("fp=[0-9a-f]{64}", "fp=" + "ab".repeat(32)));
            until("another certificate", () -> told().startsWith("Something answered at " + HomeWifi.pcAddress() + ", but the secure check did not finish."));

            // A port with nothing waiting gives the not-waiting message.
            paste(link.replace("port=47800", "port=47899"));
            until("no PC there", () -> told().contains("answered, but Sila Host is not waiting there."));
        }
    }

    @Test
    public void pairsWithAV2CodeAwayAndAsksThroughTheInternet() throws Exception {
        // Away from home, a v2 code is tried through the internet. These host names are expected
        // to get no answer.
        HomeWifi.away(RuntimeEnvironment.getApplication());
        paste("briviza://pair?v=2&host=pc.example.net&port=47800&key=" + "ab".repeat(32) + "&stun=stun.example.net:3478&alt=pc2.example.net");
        until("no host answering", () -> told().equals(
                "Cannot reach your PC through the internet. On the PC, Sila Host must be open, with Away from home on in Security."));

        try (Pc pc = new Pc("--internet", HomeWifi.pcInternet(), "--name", "Office PC")) {
            paste(pc.internetLink);
            paired("Office PC");
            // Paired from away, the saved pairing has an empty home-network address.
            assertEquals("", AndroidDevice.savedPairing(home.get()).lan);
            showsSoon("●  Ready: your PC is sharing. Press Connect.");
            pc.say("not-sharing");
            // The new status is expected after the home screen is paused and resumed.
            home.pause().resume();
            showsSoon("●  Not sharing: on your PC, press Start in Sila Host (for use away from home, also allow it in Security).");
        }
    }

    @Test
    public void aPcPairedAtHomeIsReachedOnlyAtHome() throws Exception {
        try (Pc pc = new Pc()) {
            paste(pc.link);
            paired("Office PC");
            showsSoon("●  Ready: your PC is sharing. Press Connect.");
            // A pairing made with the home link is reached only on home Wi-Fi, so leaving it
            // brings up the away message.
            HomeWifi.away(RuntimeEnvironment.getApplication());
            showsSoon("●  Away from home: this phone can reach your PC only on your home Wi-Fi.");
        }
    }

    @Test
    public void choosesAnotherPcAndForgets() throws Exception {
        // The second Pc uses another port, so both run at once.
        try (Pc office = new Pc("--name", "Office PC"); Pc den = new Pc("--name", "Den PC", "--port", "47810")) {
            paste(office.link);
            paired("Office PC");
            MainActivityTest.click(screen(), "Choose another PC");
            // The confirming dialog's positive button opens the scanner, whose started intent scan
            // then picks up.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            scan(den.link);
            paired("Den PC");
            assertNotNull(Views.find(screen(), "Den PC"));

            MainActivityTest.click(screen(), "Choose another PC");
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            // Item 0 of the list is expected to be Office PC, the first PC paired.
            shadowOf(list).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(Views.find(screen(), "Office PC"));

            MainActivityTest.click(screen(), "Forget this PC");
            assertEquals("Forget Office PC", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Forgetting the shown PC brings the other one up.
            assertNotNull(Views.find(screen(), "Den PC"));

            MainActivityTest.click(screen(), "Forget this PC");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // With no PC left, the home screen asks to connect one again and no pairing is stored.
            assertNotNull(Views.find(screen(), "Connect your PC"));
            assertTrue(AndroidDevice.allPairings(home.get()).isEmpty());
        }
    }

    @Test
    public void aRefusedCameraOrACancelledScanPairsNothing() throws Exception {
        MainActivityTest.click(screen(), "Scan QR code");
        Intent started = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        ActivityController<QrScanActivity> scanner = Robolectric.buildActivity(QrScanActivity.class, started).setup();
        // The scanner asks for the camera during setup. The denial is handed straight to its
        // permission callback.
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner.get()).getLastRequestedPermission();
        scanner.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Back from the refusal, the scanner tells the way on and does not ask again.
        scanner.pause().resume();
        // The request object is the same as before, so resuming asked nothing new.
        assertSame(asked, shadowOf(scanner.get()).getLastRequestedPermission());
        assertNotNull(Views.find(scanner.get().getWindow().getDecorView(),
                "Camera permission is needed to scan the QR code. You can still type the address on the home screen."));
        scanner.pause().stop().destroy();

        MainActivityTest.click(screen(), "Scan QR code");
        // A cancelled scan leaves the home screen unpaired.
        scan("");
        assertNotNull(Views.find(screen(), "Connect your PC"));
        assertNull(AndroidDevice.savedPairing(home.get()));
    }

    @Test
    public void connectCodeGivesThePcToConnectTo() {
        paste("briviza://connect?host=" + HomeWifi.pcAddress() + "&port=47900&name=PC-Stream-Live-Desktop");
        // A connect code sets the manual host and port without pairing.
        assertEquals(HomeWifi.pcAddress(), home.get().manualHost.address);
        assertEquals(47900, home.get().manualHost.port);

        // A public address is refused as the manual host.
        paste("briviza://connect?host=8.8.8.8&port=47900");
        assertEquals("The code does not contain a home-network PC address.", told());
    }
}
