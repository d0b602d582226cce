package com.briviza.lowlatencytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.briviza.lowlatencytest.benchmark.LocalDecoderBenchmark;
import java.io.File;
import java.util.Arrays;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.Documents;
import stubs.HomeWifi;
import stubs.PhoneDecoders;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void openAdvanced() {
        MainActivityTest.guideSeen();
        PhoneDecoders.install();
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY).folder = folder.getRoot();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click("Advanced / diagnostics");
    }

    private void click(String text) {
        MainActivityTest.click(Views.top(activity), text);
    }

    private String diagnostics() {
        click("DIAGNOSTICS");
        String text = Views.shown(Views.top(activity));
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    private void await(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !Views.shown(Views.top(activity)).contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Views.shown(Views.top(activity)), Views.shown(Views.top(activity)).contains(text));
    }

    /** Makes an H.264 MP4 of frames at 30 FPS in the documents folder and picks it. */
    private void pick(int frames) throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(folder.getRoot(), "clip.mp4"), 30);
        for (int i = 0; i < frames; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            Arrays.fill(picture.getPlaneData(0), (byte) (i * 8 - 128));
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        click("SELECT H.264 MP4");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("video/mp4", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri("clip.mp4")));
        await("READY");
    }

    @Test
    public void capabilityReportListsDecodersByClass() {
        String shown = diagnostics();
        assertTrue(shown, shown.contains("H.264 / AVC\n" + PhoneDecoders.HARDWARE
                + "\n  MIME: video/avc\n  Hardware: Yes | Software only: No | Vendor: Yes"));
        assertTrue(shown, shown.contains(PhoneDecoders.SOFTWARE
                + "\n  MIME: video/avc\n  Hardware: No | Software only: Yes | Vendor: No"));
        assertTrue(shown, shown.contains("H.265 / HEVC\nNo decoder advertised"));
    }

    @Test
    public void networkReportHoldsAddressAndWifiLockState() throws Exception {
        HomeWifi.join(activity);
        String phone = System.getProperty("phone.address", "10.203.77.1/24").split("/")[0];
        String shown = diagnostics();
        assertTrue(shown, shown.contains("Active network type: Wi-Fi\nActive IPv4 address: " + phone
                + "\nWi-Fi connected: Yes\nWi-Fi IPv4 address: " + phone + "\n"));
        assertTrue(shown, shown.contains("Low-latency requested: No\nWifiLock held: No\nActivity foreground (resumed): Yes\n"));
        assertTrue(shown, shown.contains("Display refresh rate: 60.0 Hz"));
        assertTrue(shown, shown.contains("No local decoder benchmark result recorded."));
    }

    @Test
    public void benchmarkRunsPickedClipAndKeepsItsReport() throws Exception {
        pick(15);
        click("START BENCHMARK");
        await("COMPLETED");
        click("COPY BENCHMARK REPORT");
        String report = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.contains("Actual component: " + PhoneDecoders.HARDWARE
                + "\nClassification: hardware=true, software-only=false, vendor=true"));
        assertTrue(report, report.contains("Result: COMPLETED\nDecoder errors: None observed"));
        assertTrue(report, report.contains("Decoded output frames: 15\nReleased to Surface: 15"));
        assertEquals(report, LocalDecoderBenchmark.readLastReport(activity));
        assertTrue(diagnostics().contains(report));
    }

    @Test
    public void sustainedRefusesShortClipAndLeavingStopsTheRun() throws Exception {
        pick(60);
        View mode = Views.find(Views.top(activity), "Real-time: 60 seconds or shorter clip");
        ((Spinner) mode.getParent()).setSelection(1);
        click("START BENCHMARK");
        await("Benchmark could not start: IllegalArgumentException: Sustained mode needs at least 300 seconds"
                + " of source video. Select a full-length clip; short files are never looped.");

        ((Spinner) Views.find(Views.top(activity), "Sustained: 5 minutes, full-length source required").getParent()).setSelection(0);
        click("START BENCHMARK");
        await("RUNNING");
        controller.pause();
        await("CANCELLED");
        controller.resume();
        activity.onBackPressed();
        assertNotNull(Views.find(Views.top(activity), "How to use"));
    }
}
