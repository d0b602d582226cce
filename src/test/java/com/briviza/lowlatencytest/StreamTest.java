/*
 * Connects MainActivity to a Pc process and checks the stream in several cases: a paired PC with
 * its password, a wrong password, a PC reached over the internet through its second host, a PC
 * that stops answering, a PC found by discovery, and a typed address or connect link. Each test
 * pairs with or finds the PC, then uses connect to answer the password dialog. It uses streams to
 * check that frames arrive and that the picture is sized, and leaveStream to exit with two Back
 * presses. Waiting goes through PairingTest.until on texts in the activity's window.
 */
package com.briviza.lowlatencytest;

import static com.briviza.lowlatencytest.PairingTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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

/** Connect and stream at home, against the PC stand-in on the home Wi-Fi stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private ActivityController<MainActivity> home;

    @Before
    public void phone() throws Exception {
        home = PairingTest.atHome();
    }

    @After
    public void leave() {
        home.pause().stop().destroy();
    }

    private View screen() {
        return home.get().getWindow().getDecorView();
    }

    /**
     * Searches only the activity's own window, not a dialog over it.
     */
    private void shows(String text) throws InterruptedException {
        until(text, () -> Views.find(screen(), text) != null);
    }

    private void pair(Pc pc, String name) throws Exception {
        PairingTest.paste(screen(), pc.link);
        until("paired", () -> ("Paired with " + name + ". Press Connect.").equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Presses the button, then types the password the dialog asks for and connects. */
    private void connect(String button, String asked, String password) {
        MainActivityTest.click(screen(), button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title must name the PC being connected to.
        assertEquals(asked, shadowOf(dialog).getTitle().toString());
        Views.field(dialog.getWindow().getDecorView(), "Password").setText(password);
        // The positive button is clicked directly; idling then runs the work the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Streaming (the state line says so): the picture's frames are counted, and their size has fitted the picture. */
    private void streams(String connected) throws InterruptedException {
        // The frame count is taken before waiting, so the check below needs at least one new
        // frame.
        long before = EglRenderer.framesReceived();
        shows(connected);
        assertTrue(EglRenderer.framesReceived() > before);
        // This relies on the layout order: the stream is the first child of the content view, and
        // the picture's view is the first child of that view's first child.
        ViewGroup stream = (ViewGroup) ((ViewGroup) home.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup.LayoutParams picture = ((ViewGroup) stream.getChildAt(0)).getChildAt(0).getLayoutParams();
        // The size is polled because it is set only after frames report their dimensions.
        until("the picture's size", () -> picture.width > 0 && picture.height > 0);
    }

    private void leaveStream() {
        home.get().onBackPressed();
        assertEquals("Press back again to leave the stream", ShadowToast.getTextOfLatestToast());
        home.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsToThePairedPcWithItsPasswordStreamsAndLeaves() throws Exception {
        try (Pc pc = new Pc("--name", "Office PC", "--password", "open sesame")) {
            pair(pc, "Office PC");
            connect("Connect", "Password for Office PC", "open sesame");
            streams("Connected: Office PC");
            pc.await("Signed in with the password");
            leaveStream();
            // Leaving returns to the home screen, which still shows the PC as paired.
            assertNotNull(Views.find(screen(), "PAIRED"));
            pc.await("The phone ended the stream");
        }
    }

    @Test
    public void wrongPasswordShowsItsText() throws Exception {
        try (Pc pc = new Pc("--name", "Office PC", "--password", "open sesame")) {
            pair(pc, "Office PC");
            connect("Connect", "Password for Office PC", "guess");
            shows("Wrong password.");
            // A wrong password shows its reason, and then the stopped-connection text.
            shows("The connection to your PC stopped");
        }
    }

    @Test
    public void connectsAwayThroughTheSecondHostAfterTheFirstFailsUnlessInternetAccessIsOff() throws Exception {
        // The phone is away before the PC starts, so only the internet route is open.
        HomeWifi.away(RuntimeEnvironment.getApplication());
        // The first host cannot be reached, so streaming proves the phone moved on to the second
        // one.
        try (Pc pc = new Pc("--name", "Office PC", "--password", "open sesame", "--internet", HomeWifi.pcInternet(),
                "--hosts", "gone.example.net,pc.example.net")) {
            PairingTest.paste(screen(), pc.internetLink);
            until("paired", () -> "Paired with Office PC. Press Connect.".equals(ShadowToast.getTextOfLatestToast()));
            connect("Connect", "Password for Office PC", "open sesame");
            streams("Connected through the internet: Office PC");
            leaveStream();
            // The same connect then fails with the owner's message instead of trying again.
            pc.say("internet off");
            connect("Connect", "Password for Office PC", "open sesame");
            shows("The PC owner has turned internet access off.");
        }
    }

    @Test
    public void aPcThatStopsAnsweringIsRetriedThenItsErrorShows() throws Exception {
        Pc pc = new Pc("--name", "Office PC", "--password", "open sesame");
        try {
            pair(pc, "Office PC");
            connect("Connect", "Password for Office PC", "open sesame");
            shows("Connected: Office PC");
        } finally {
            // The PC is closed right after the stream starts; the waits below watch the phone
            // retry, then give up.
            pc.close();
        }
        shows("Reconnecting...");
        shows("Cannot reach your PC.");
        MainActivityTest.click(screen(), "Back to Home");
        assertNotNull(Views.find(screen(), "PAIRED"));
    }

    @Test
    public void discoveryListsThePcAndConnectUsesIt() throws Exception {
        // Naming the PC after its address lets the test find the discovered entry by that text.
        String name = "PC " + HomeWifi.pcAddress();
        try (Pc pc = new Pc("--name", name, "--password", "open sesame")) {
            shows(name);
            connect(name, "Password for " + name, "open sesame");
            streams("Connected: " + name);
        }
    }

    @Test
    public void typedAddressMustBeAtHomeAndAConnectCodesPcConnects() throws Exception {
        String hint = "PC address (only if it is not found)";
        // An address outside the home network is refused with this error on the field, and no
        // connect is attempted.
        Views.field(screen(), hint).setText("8.8.8.8");
        MainActivityTest.click(screen(), "Connect");
        assertEquals("Enter an IP address or hostname, without a URL or path.",
                Views.field(screen(), hint).getError().toString());

        try (Pc pc = new Pc("--password", "open sesame")) {
            PairingTest.paste(screen(), "briviza://connect?host=" + HomeWifi.pcAddress() + "&port=47900&name=PC-Stream-Live-Desktop");
            // The connect link fills the field with host:port.
            assertEquals(HomeWifi.pcAddress() + ":47900", Views.field(screen(), hint).getText().toString());
            // The dialog's title uses the address, not the name given in the link.
            connect("Connect", "Password for " + HomeWifi.pcAddress(), "open sesame");
            streams("Connected: " + HomeWifi.pcAddress());
        }
    }
}
