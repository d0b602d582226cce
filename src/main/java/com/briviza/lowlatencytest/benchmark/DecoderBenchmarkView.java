/*
 * Builds a scrolling Android screen in code for picking a clip, choosing a mode and running the
 * decoder benchmark on an embedded SurfaceView. The benchmark's callback writes state, source
 * metadata and measurements into text views, then re-evaluates which controls are enabled and
 * notifies the host. Surface changes from SurfaceViewTarget are passed to the benchmark. Start
 * needs a non-busy state, a loaded source and a valid surface. close raises a flag so later
 * callbacks stop touching views, then closes the benchmark and the target.
 */
package com.briviza.lowlatencytest.benchmark;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briviza.lowlatencytest.session.SurfaceViewTarget;

/** Screen for selecting a local clip and running the decoder benchmark. */
public final class DecoderBenchmarkView extends ScrollView implements AutoCloseable {
  private final LocalDecoderBenchmark benchmark;
  private final SurfaceViewTarget target;
  private final TextView status, metadata, measurements;
  private final Button select, start, stop;
  private final Spinner mode;
  private final Runnable onStateChange;
  private boolean closed;

  public DecoderBenchmarkView(
      Activity activity, Runnable selectVideo, Runnable diagnostics, Runnable onStateChange) {
    super(activity);
    this.onStateChange = onStateChange;
    setFillViewport(true);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    // Converts 12 dp to pixels, so a density of 2.0 gives 24 px of padding.
    int pad = Math.round(12 * getResources().getDisplayMetrics().density);
    content.setPadding(pad, pad, pad, pad);
    addView(content);

    content.addView(label("Local H.264 Hardware Decoder Benchmark", 22));
    content.addView(label("Offline feasibility test. No stream, audio or Wi-Fi test. Screen/lifecycle changes stop the run; returning never restarts it automatically.", 14));
    content.addView(button("DIAGNOSTICS", diagnostics));

    select = button("SELECT H.264 MP4", selectVideo);
    content.addView(select);
    mode = new Spinner(activity);
    mode.setAdapter(new ArrayAdapter<>(
        activity,
        android.R.layout.simple_spinner_dropdown_item,
        new String[] {
            "Real-time: 60 seconds or shorter clip",
            "Sustained: 5 minutes, full-length source required"}));
    content.addView(mode);
    LinearLayout controls = new LinearLayout(activity);
    start = button("START BENCHMARK", this::benchmarkStart);
    controls.addView(start);
    stop = button("STOP", this::stop);
    controls.addView(stop);
    content.addView(controls);

    status = label("IDLE | Requested: " + LocalDecoderBenchmark.DECODER, 14);
    content.addView(status);
    SurfaceView surface = new SurfaceView(activity);
    int height = Math.round(200 * getResources().getDisplayMetrics().density);
    // Height is 200 dp in pixels.
    content.addView(surface, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    metadata = label("No local video selected", 14);
    metadata.setTextIsSelectable(true);
    content.addView(metadata);
    // When no clipboard service is returned, nothing is copied and no toast is shown.
    content.addView(button("COPY BENCHMARK REPORT", () -> {
      ClipboardManager clipboard =
          activity.getSystemService(ClipboardManager.class);
      if (clipboard != null) {
        clipboard.setPrimaryClip(
            ClipData.newPlainText("Local decoder benchmark", report()));
        Toast.makeText(
                activity, "Benchmark report copied", Toast.LENGTH_SHORT)
            .show();
      }
    }));
    measurements = label("No decoder measurements", 14);
    measurements.setTextIsSelectable(true);
    content.addView(measurements);

    // The closed check keeps callbacks arriving after close from writing to views. A null source
    // shows a placeholder instead of metadata.
    benchmark =
        new LocalDecoderBenchmark(
            activity,
            (state, meta, text, report) -> {
              if (closed) return;
              status.setText(state + "\n" + text);
              metadata.setText(meta == null ? "No suitable source selected" : meta.report());
              measurements.setText(report);
              updateControls();
              this.onStateChange.run();
            });
    target = new SurfaceViewTarget(surface);
    // Each surface change hands the holder to the benchmark before controls are re-checked,
    // because start depends on surface validity.
    target.setListener((holder, width, outputHeight) -> {
      benchmark.setSurface(holder);
      updateControls();
    });
    updateControls();
  }

  private TextView label(String text, int size) {
    TextView view = new TextView(getContext());
    view.setText(text);
    view.setTextSize(size);
    view.setPadding(0, 6, 0, 6);
    return view;
  }

  private Button button(String text, Runnable action) {
    Button button = new Button(getContext());
    button.setText(text);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private void benchmarkStart() {
    // Position 0 maps to REALTIME and any other position maps to SUSTAINED, matching the order of
    // the adapter's strings.
    benchmark.start(mode.getSelectedItemPosition() == 0 ? BenchmarkMode.REALTIME : BenchmarkMode.SUSTAINED);
    updateControls();
    onStateChange.run();
  }

  public void load(Uri uri) {
    benchmark.load(uri);
    updateControls();
  }

  public boolean running() { return benchmark.state().busy(); }
  public String report() { return benchmark.report(); }

  /**
   * After the cancel call returns, controls are refreshed and the host is told the state may have
   * changed.
   */
  public void stop() {
    benchmark.cancelAndWait("Stop/pause requested");
    updateControls();
    onStateChange.run();
  }

  private void updateControls() {
    boolean busy = benchmark.state().busy();
    select.setEnabled(!busy);
    mode.setEnabled(!busy);
    stop.setEnabled(busy);
    // target is checked for null because updateControls can be reached through the benchmark
    // callback, which is registered before target is assigned.
    start.setEnabled(!busy
        && benchmark.source() != null
        && target != null
        && target.currentSurface() != null
        && target.currentSurface().isValid());
  }

  @Override
  public void close() {
    // The flag is set before closing, so callbacks fired during shutdown are ignored.
    closed = true;
    benchmark.close();
    target.close();
  }
}
