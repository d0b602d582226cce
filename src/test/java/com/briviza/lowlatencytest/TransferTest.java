/*
 * Tests file transfers from the files screen. In setup, the PC gets a share folder and an inbox,
 * the document provider offers a "phone" folder, the phone pairs by link, and the files screen
 * opens. Each test then drives the screen with tap and pick, waits on the PC's log lines, and
 * compares the bytes written on disk with the ones it generated. The PC's own commands (offer)
 * test the receiving side. Teardown destroys the activity, then stops the services, then closes
 * the PC.
 */
package com.briviza.lowlatencytest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.briviza.lowlatencytest.transfer.TransferService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Documents;
import stubs.HomeWifi;
import stubs.Services;

/**
 * Send and receive files, from the home screen, paired with the PC stand-in, which shares the
 * folder "Shared" and saves into "inbox"; the phone's document picker offers the folder "phone".
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Gives every test new, empty phone, Shared and inbox folders.
     */
    @Rule
    public TemporaryFolder dirs = new TemporaryFolder();
    private File phone, share, inbox;
    private Pc pc;
    private ActivityController<MainActivity> home;

    @Before
    public void pairedAndOnTheFilesScreen() throws Exception {
        Services.install();
        phone = dirs.newFolder("phone");
        share = dirs.newFolder("Shared");
        inbox = dirs.newFolder("inbox");
        // The provider serves the "phone" folder, so picks and received files resolve there.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY).folder = phone;
        pc = new Pc("--share", share.getPath(), "--inbox", inbox.getPath());
        home = PairingTest.atHome();
        PairingTest.paste(home.get().getWindow().getDecorView(), pc.link);
        PairingTest.until("paired", () -> "Paired with Office PC. Press Connect.".equals(ShadowToast.getTextOfLatestToast()));
        tap("Send and receive files");
        shows("Connected: Office PC");
    }

    @After
    public void leave() throws Exception {
        home.pause().stop().destroy();
        // The services are stopped before the PC closes.
        Services.stopAll();
        pc.close();
    }

    /** A tap on a text, as a user's finger: on the row or button that holds it. */
    private void tap(String text) {
        View v = Views.find(Views.top(home.get()), text);
        assertNotNull("no " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs the work the click posted, so a picker launch is recorded before pick reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shows(String text) throws InterruptedException {
        PairingTest.until(text, () -> Views.find(home.get().getWindow().getDecorView(), text) != null);
    }

    /** The user's answer in the document picker that the screen opened. */
    private void pick(Uri answer) {
        // Takes the next recorded launch, so each pick answers one picker; a null answer returns
        // RESULT_OK with no data.
        Intent asked = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        shadowOf(home.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(answer));
    }

    private static byte[] bytes(File f, int size) throws Exception {
        byte[] b = new byte[size];
        // Seeding with the size makes the content repeatable; the array is returned for comparing
        // with what arrives.
        new Random(size).nextBytes(b);
        Files.write(f.toPath(), b);
        return b;
    }

    @Test
    public void sendsAFileWholeAndGetsOneIntoTheChosenFolder() throws Exception {
        // A typed PC address is kept though the field keeps the focus; a folder picker that answers
        // with no folder sends nothing.
        EditText address = Views.field(Views.top(home.get()), "PC address (only if it is not found)");
        address.setText(HomeWifi.pcAddress());
        // The typed address reaches TransferService at once, while the field still has focus;
        // clearing it undoes this.
        assertEquals(HomeWifi.pcAddress(), TransferService.manualAddress);
        address.setText("");
        tap("Send folder");
        // A folder picker answered with no folder must send nothing.
        pick(null);
        byte[] report = bytes(new File(phone, "report.pdf"), 200_000);
        tap("Send files");
        pick(Documents.uri("report.pdf"));
        pc.await("Saved report.pdf");
        assertArrayEquals(report, Files.readAllBytes(new File(inbox, "report.pdf").toPath()));
        // 200_000 bytes divided by 1024 gives 195.3 KB.
        shows("Done · 1 file, 195.3 KB · SHA-256 verified");

        new File(share, "Trip").mkdir();
        byte[] photo = bytes(new File(share, "Trip/beach.jpg"), 300_000);
        tap("Browse PC and get files");
        shows("Shared");
        tap("Shared");
        shows("Trip");
        tap("Trip");
        shows("beach.jpg");
        tap("beach.jpg");
        tap("Get selected (1)");
        // Answering with the tree stores the received file in the "phone" folder.
        pick(Documents.tree());
        pc.await("Sent beach.jpg");
        assertArrayEquals(photo, Files.readAllBytes(new File(phone, "beach.jpg").toPath()));
        shows("Received files go to: phone");
    }

    @Test
    public void aSendContinuesAfterTheConnectionDrops() throws Exception {
        // 14 << 20 is 14 MiB; the connection drops after 9 MiB, so the send must continue from a
        // byte offset instead of restarting.
        byte[] film = bytes(new File(phone, "film.mp4"), 14 << 20);
        TransferService.core.testDropAfter = 9 << 20;
        tap("Send files");
        pick(Documents.uri("film.mp4"));
        pc.await("Phone disconnected");
        pc.await("Continuing film.mp4 from byte ");
        pc.await("Saved film.mp4");
        assertArrayEquals(film, Files.readAllBytes(new File(inbox, "film.mp4").toPath()));
    }

    @Test
    public void offersDeclinedOnThePhoneOrUnsafeAreRefusedOnThePc() throws Exception {
        bytes(new File(share, "aux.txt"), 10);
        // "aux" is refused on the PC side, before any request reaches the phone, and it is never
        // listed afterwards.
        pc.say("offer aux.txt");
        pc.await("Declined aux.txt: unsafe manifest: reserved device name");

        bytes(new File(share, "notes.txt"), 5);
        pc.say("offer notes.txt");
        shows("Request from Office PC · 1 file, 5 B");
        // Rejecting on the phone reaches the PC as a decline.
        tap("Reject");
        pc.await("Declined notes.txt: The other device declined.");
        shows("Declined");
        assertNull(Views.find(home.get().getWindow().getDecorView(), "aux.txt"));
    }

    @Test
    public void pauseResumeAndCancelActOnBothSides() throws Exception {
        // 24 MiB at 4 MiB a second takes about six seconds, which leaves time to pause, resume and
        // cancel before the send ends.
        bytes(new File(phone, "backup.zip"), 24 << 20);
        TransferService.core.limitBytesPerSecond = 4 << 20;
        tap("Send files");
        pick(Documents.uri("backup.zip"));
        shows("Pause");
        tap("Pause");
        pc.await("Paused backup.zip");
        shows("Resume");
        tap("Resume");
        pc.await("Resumed backup.zip");
        tap("Cancel");
        pc.await("Cancelled backup.zip");
        shows("Cancelled; finished files were kept");
        // The cancelled file was unfinished, so nothing stays in the inbox.
        assertTrue(inbox.list().length == 0);
    }
}
