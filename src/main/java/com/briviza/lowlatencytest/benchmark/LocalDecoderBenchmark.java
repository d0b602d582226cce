/*
 * Benchmarks one named hardware H.264 decoder on a local MP4 by decoding it in real time onto a
 * caller-supplied Surface. load inspects the file on a single worker thread and stores every
 * sample timestamp in SampleMetadata. start then queues decode on the same worker, which paces
 * input submission and output release against wall-clock deadlines and records timings in
 * BenchmarkMeasurements. The worker writes the volatile state, report and summary fields, and
 * publish copies them onto the main looper for the Listener. setSurface(null), cancelAndWait and
 * decode share the surfaceGate lock and the finished latch, so rendering is revoked before a
 * Surface is dropped.
 */
package com.briviza.lowlatencytest.benchmark;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.briviza.lowlatencytest.decoder.Codecs;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * After close, load and start return at once and queued publish callbacks are dropped.
 */
public final class LocalDecoderBenchmark implements AutoCloseable {
    /**
     * Called on the main thread with values copied when publish ran, so the arguments can lag the
     * live fields.
     */
    public interface Listener { void onUpdate(BenchmarkState state, SampleMetadata source, String summary, String report); }

    private static final String TAG = "BriviZaBenchmark";
    public static final String DECODER = "OMX.qcom.video.decoder.avc";
    /**
     * Stored under the app files directory; each saveReport overwrites it and readLastReport reads
     * it back.
     */
    public static final String REPORT_FILE = "decoder-benchmark-last.txt";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Listener listener;
    /**
     * Guards Surface replacement and the render check-and-release in decode, so a frame is never
     * released after renderAllowed has been cleared under this lock.
     */
    private final Object surfaceGate = new Object();

    private volatile BenchmarkState state = BenchmarkState.IDLE;
    private volatile SampleMetadata source;
    private volatile String summary = "No decoder has started. Requested: " + DECODER;
    private volatile String report = "Select a local H.264 MP4. No benchmark has run.\nRequested decoder: " + DECODER;
    private volatile Surface surface;
    /**
     * A zero count lets cancelAndWait return at once before any run; load and start install a
     * count-one latch, and their worker counts it down on every exit path.
     */
    private volatile CountDownLatch finished = new CountDownLatch(0);
    /**
     * Read by checkCancelled on the worker thread, and by transition to turn READY, RUNNING or
     * COMPLETED into CANCELLED.
     */
    private volatile boolean cancelled;
    private volatile boolean closed;
    private volatile boolean renderAllowed;

    public LocalDecoderBenchmark(Context context, Listener listener) {
        // Only the application context is kept; it supplies extractor data sources and the files
        // directory.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public BenchmarkState state() { return state; }
    public String report() { return report; }
    public SampleMetadata source() { return source; }

    public void setSurface(Surface candidate) {
        // Surface destruction must revoke render authority before the old Android Surface can be disposed.
        if (candidate == null) cancelAndWait("Video Surface destroyed");
        // cancelAndWait may time out and return false, yet null is still stored; decode keeps its
        // own captured Surface and relies on renderAllowed and isValid instead.
        synchronized (surfaceGate) {
            surface = candidate;
        }
    }

    public void load(Uri uri) {
        // A second load while loading or running is ignored rather than queued.
        if (closed || state.busy()) return;
        // Clearing source stops start from using stale metadata while a new file is inspected.
        source = null; cancelled = false; finished = new CountDownLatch(1);
        transition(BenchmarkState.LOADING); report = "Inspecting H.264 track and all input sample timestamps..."; summary = report; publish();
        worker.execute(() -> {
            MediaExtractor extractor = null;
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(context, uri, null);
                int index = avcTrack(extractor);
                MediaFormat format = extractor.getTrackFormat(index); validateFormat(format);
                extractor.selectTrack(index);
                List<Long> samples = new ArrayList<>();
                // A negative sample time marks the end of the track; timestamps are kept in
                // extractor order, up to 1,000,000 samples.
                while (extractor.getSampleTime() >= 0) {
                    checkCancelled();
                    if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0)
                        throw new IOException("Encrypted video is unsupported by this ordinary non-secure benchmark.");
                    samples.add(extractor.getSampleTime());
                    if (samples.size() > 1_000_000) throw new IOException("Sample exceeds inspection limit (1,000,000 frames).");
                    if (!extractor.advance()) break;
                }
                long[] timestamps = new long[samples.size()];
                for (int i = 0; i < timestamps.length; i++) timestamps[i] = samples.get(i);
                checkCancelled();
                // validateFormat already guaranteed width and height; duration is null when the
                // container gives none.
                source = new SampleMetadata(uri.toString(), format.toString(), index, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), timestamps,
                        format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : null);
                report = source.report() + "\nRequested decoder: " + DECODER + "\nReady. No decoder has started.";
                summary = "Source verified: " + source.width + "x" + source.height + " | " + BenchmarkMeasurements.number(source.fps) + " FPS\nRequested: " + DECODER + " (not started)";
                // If a cancel arrived meanwhile, transition turns READY into CANCELLED.
                transition(BenchmarkState.READY);
            } catch (Cancelled cancel) {
                report = "Inspection cancelled. Select the file again."; summary = report; transition(BenchmarkState.CANCELLED);
            } catch (Exception exception) {
                report = "Source inspection failed: " + failure(exception) + "\nNo decoder was started."; summary = report;
                Log.e(TAG, report, exception); transition(BenchmarkState.ERROR); saveReport();
            } finally {
                // A release failure appends to the report and requests ERROR even after a READY
                // result.
                if (extractor != null) try { extractor.release(); } catch (RuntimeException exception) {
                    report += "\nExtractor release failed: " + failure(exception); summary = report; transition(BenchmarkState.ERROR); Log.e(TAG, report, exception); saveReport();
                }
                // Counting down in finally wakes cancelAndWait on every path, including failures.
                finished.countDown(); publish();
            }
        });
    }

    public void start(BenchmarkMode mode) {
        // Source and Surface are read once so every check and the worker use the same pair.
        SampleMetadata input = source; Surface output = surface;
        if (closed || !state.canStart() || input == null) return;
        final double duration;
        try {
            // The mode may throw for this source; that RuntimeException is reported below just
            // like a missing Surface.
            duration = mode.durationSeconds(input);
            if (output == null || !output.isValid()) throw new IllegalStateException("Video Surface is not ready. Keep the benchmark screen visible and try again.");
            // Flags and the new latch are set before the task is queued so the worker sees them
            // from its first check.
            cancelled = false; renderAllowed = true; finished = new CountDownLatch(1); transition(BenchmarkState.STARTING);
            report = "Starting explicit hardware decoder " + DECODER + "..."; summary = report; publish();
            worker.execute(() -> decode(input, output, mode, duration));
        } catch (RuntimeException exception) {
            report = "Benchmark could not start: " + failure(exception); summary = report; transition(BenchmarkState.ERROR); saveReport(); publish();
        }
    }

    /**
     * Returns true if nothing was running or the worker finished within 3 s; on timeout or
     * interrupt it returns false and leaves the state at STOPPING.
     */
    public boolean cancelAndWait(String reason) {
        if (!state.busy()) return true;
        // Taking the gate waits out any release in progress, so the next check inside decode
        // fails.
        cancelled = true; synchronized (surfaceGate) { renderAllowed = false; } transition(BenchmarkState.STOPPING);
        try {
            if (finished.await(3, TimeUnit.SECONDS)) return true;
            report = "Cancellation pending: vendor decoder/provider did not return within 3 seconds (" + reason + ").\nA new run is blocked until cleanup finishes.";
            summary = report; Log.e(TAG, report); publish(); return false;
        } catch (InterruptedException exception) { Thread.currentThread().interrupt(); report = "Cancellation wait interrupted: " + reason; publish(); return false; }
    }

    /**
     * Cancels first, then sets closed and interrupts the worker through shutdownNow, which
     * checkCancelled also honours.
     */
    @Override public void close() { cancelAndWait("Leaving benchmark"); closed = true; worker.shutdownNow(); main.removeCallbacksAndMessages(null); }

    /**
     * Synchronized so transitions from the worker and caller threads apply one at a time; a
     * transition canTransitionTo rejects is silently ignored.
     */
    private synchronized void transition(BenchmarkState target) {
        if (cancelled && (target == BenchmarkState.READY || target == BenchmarkState.RUNNING || target == BenchmarkState.COMPLETED)) target = BenchmarkState.CANCELLED;
        if (state.canTransitionTo(target)) state = target;
    }
    /**
     * The fields are copied into finals before posting, so the listener gets one consistent set
     * even if the worker changes them before the post runs.
     */
    private void publish() { final BenchmarkState current = state; final SampleMetadata input = source; final String text = report; final String status = summary; main.post(() -> { if (!closed) listener.onUpdate(current, input, status, text); }); }

    private static int avcTrack(MediaExtractor extractor) throws IOException {
        // The first video/avc track by index wins; audio and other tracks are skipped.
        for (int i = 0; i < extractor.getTrackCount(); i++) if ("video/avc".equals(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) return i;
        throw new IOException("No H.264/AVC video track found. Select a compatible H.264 MP4 (audio is ignored).");
    }

    private static void validateFormat(MediaFormat format) throws IOException {
        if (!format.containsKey(MediaFormat.KEY_WIDTH) || !format.containsKey(MediaFormat.KEY_HEIGHT)) throw new IOException("AVC track has no dimensions.");
        // For AVC, csd-0 and csd-1 carry the SPS and PPS the decoder needs before the first frame.
        if (!format.containsKey("csd-0") || !format.containsKey("csd-1")) throw new IOException("AVC track is missing SPS/PPS codec-specific data. Use a properly muxed H.264 MP4.");
    }

    /**
     * Interrupts count as cancellation as well as the flag.
     */
    private void checkCancelled() throws Cancelled { if (cancelled || Thread.currentThread().isInterrupted()) throw new Cancelled(); }
    /**
     * A checked type lets cancellation take its own catch branch, apart from real failures.
     */
    private static final class Cancelled extends Exception { private static final long serialVersionUID = 1L; }

    public static String failure(Exception exception) {
        // A null message becomes, for example, "IOException: No message".
        String base = exception.getClass().getSimpleName() + ": " + (exception.getMessage() == null ? "No message" : exception.getMessage());
        if (exception instanceof MediaCodec.CodecException) { MediaCodec.CodecException codec = (MediaCodec.CodecException) exception;
            base += " | diagnostic=" + codec.getDiagnosticInfo() + " | code=" + codec.getErrorCode() + " | recoverable=" + codec.isRecoverable() + " | transient=" + codec.isTransient(); }
        return base;
    }

    private void saveReport() {
        // If the write fails, the failure text is appended to the in-memory report only, so it
        // then differs from the file.
        try { Files.write(new File(context.getFilesDir(), REPORT_FILE).toPath(), report.getBytes(StandardCharsets.UTF_8)); }
        catch (IOException exception) { Log.e(TAG, "Could not persist benchmark report", exception); report += "\nReport-file write failed: " + failure(exception); }
    }

    /**
     * Static, so the last report can be shown without creating a benchmark.
     */
    public static String readLastReport(Context context) {
        File file = new File(context.getFilesDir(), REPORT_FILE);
        if (!file.exists()) return "No local decoder benchmark result recorded.";
        try { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
        catch (IOException exception) { return "Last benchmark report unavailable: " + failure(exception); }
    }

    /**
     * Runs on the worker thread; it owns the extractor, codec and render-observer thread and
     * releases all of them in its finally block.
     */
    private void decode(SampleMetadata input, Surface output, BenchmarkMode mode, double durationSeconds) {
        MediaExtractor extractor = null; MediaCodec codec = null; HandlerThread renderThread = null;
        String error = null, actual = "Unavailable (creation not completed)", classification = "Unavailable", diagnostic = "Unavailable", lowLatency = "Unavailable";
        // drained is only set once the whole clip has been decoded and paced out.
        boolean codecStarted = false, drained = false;
        long startNanos = 0, finishNanos = 0, lastForwardProgress = System.nanoTime();
        BenchmarkMeasurements measurements = new BenchmarkMeasurements();
        // Clip length in microseconds, for example 10.5 s becomes 10,500,000.
        long clipLimitUs = Math.round(durationSeconds * 1_000_000d);
        long periodUs = input.framePeriodUs;
        // In nanoseconds, as it is subtracted from nanosecond deadlines: two frame periods
        // (periodUs * 2000), capped at 33,333,333 ns. At 120 FPS (periodUs 8,333) it is
        // 16,666,000 ns; at 30 FPS (33,333) the cap applies.
        final long releaseLeadNs = Math.min(periodUs * 2_000L, 33_333_333L);
        // Setup time runs from here to codec start and is passed to measurements in milliseconds.
        long setupStartedNs = System.nanoTime();
        try {
            // A fresh extractor opens the URI again because the one used by load was released.
            checkCancelled(); extractor = new MediaExtractor(); extractor.setDataSource(context, Uri.parse(input.uri), null);
            int index = avcTrack(extractor); MediaFormat format = extractor.getTrackFormat(index); validateFormat(format); extractor.selectTrack(index);
            // Explicit-decoder contract: no createDecoderByType or generic fallback is permitted.
            codec = MediaCodec.createByCodecName(DECODER); MediaCodecInfo info = codec.getCodecInfo(); actual = codec.getName();
            classification = "hardware=" + Codecs.hardware(info) + ", software-only=" + Codecs.softwareOnly(info) + ", vendor=" + Codecs.vendor(info);
            // Encoders, software-only components, non-hardware components and .secure variants are
            // all refused before configure.
            if (info.isEncoder() || Codecs.softwareOnly(info) || !Codecs.hardware(info) || actual.endsWith(".secure")) throw new IllegalStateException("Requested component is not an ordinary hardware decoder: " + actual + " (" + classification + ")");
            // The FEATURE_LowLatency query needs API 30; on older releases the value stays
            // "Unavailable".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) lowLatency = Boolean.toString(info.getCapabilitiesForType("video/avc").isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency));
            HandlerThread observer = new HandlerThread("decoder-render-observations"); renderThread = observer; observer.start();
            // Render callbacks go to a separate looper so display times are recorded while the
            // worker is sleeping in waitUntil.
            codec.setOnFrameRenderedListener((rendered, presentationUs, renderedNanos) -> measurements.rendered(renderedNanos), new Handler(observer.getLooper()));
            // This benchmark never configures a secure-content decoder (no MediaCrypto).
            codec.configure(format, output, null, 0); codec.start(); codecStarted = true; checkCancelled();
            // The timeline origin is set 100 ms ahead so the first frames can be decoded before
            // their deadlines.
            startNanos = System.nanoTime() + 100_000_000L; measurements.started(startNanos, (System.nanoTime() - setupStartedNs) / 1_000_000d);
            transition(BenchmarkState.RUNNING);
            MediaCodec.BufferInfo buffer = new MediaCodec.BufferInfo(); boolean inputDone = false, outputDone = false; long nextReport = 0; long lastRenderNanos = startNanos;
            while (!outputDone) {
                checkCancelled(); long now = System.nanoTime();
                // lastForwardProgress is refreshed by a format change, a released output or a
                // queued input; 5 s without any of these fails the run.
                if (now - lastForwardProgress > 5_000_000_000L) throw new IOException("Decoder made no progress for 5 seconds while draining/pacing.");
                // A zero timeout never blocks; the loop instead sleeps 1 ms per pass.
                int result = codec.dequeueOutputBuffer(buffer, 0);
                if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { diagnostic = codec.getOutputFormat().toString(); lastForwardProgress = now; }
                else if (result >= 0) {
                    // Codec-config buffers are never rendered; an empty buffer is rendered only if
                    // its timestamp matches a submitted sample.
                    boolean render = (buffer.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && (buffer.size > 0 || measurements.hasQueued(buffer.presentationTimeUs));
                    if (render) {
                        measurements.output(buffer.presentationTimeUs, System.nanoTime());
                        // With firstPtsUs 0 and a frame at 500,000 us, the deadline is startNanos
                        // + 500,000,000 ns.
                        long renderDeadline = startNanos + (buffer.presentationTimeUs - input.firstPtsUs) * 1_000L;
                        // The worker wakes releaseLeadNs early and passes the deadline as the
                        // release timestamp, so the display, not this thread, times the frame.
                        waitUntil(renderDeadline - releaseLeadNs);
                        // Cancellation, renderAllowed and Surface validity are checked again under
                        // the gate right before release; the last released argument is one frame
                        // period, at least 10 ms.
                        synchronized (surfaceGate) { checkCancelled(); if (!renderAllowed || !output.isValid()) throw new IOException("Video Surface is unavailable."); long before = System.nanoTime(); codec.releaseOutputBuffer(result, renderDeadline); measurements.released(before, renderDeadline, Math.max(periodUs * 1_000L, 10_000_000L)); }
                        // The latest deadline is kept for the final wait after end of stream.
                        lastRenderNanos = Math.max(lastRenderNanos, renderDeadline); lastForwardProgress = System.nanoTime();
                    } else { codec.releaseOutputBuffer(result, false); lastForwardProgress = now; }
                    // Output ends only on the decoder's end-of-stream flag, once this buffer has
                    // been handled.
                    outputDone = (buffer.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
                now = System.nanoTime();
                if (!inputDone) {
                    // The input lead is three frame periods in ns: at 16,666 us per frame,
                    // 49,998,000 ns before the frame's deadline.
                    long nextPtsUs = extractor.getSampleTime(); long submitLimitNanos = 3_000L * periodUs;
                    if (nextPtsUs < 0 || now + submitLimitNanos >= startNanos + (nextPtsUs - input.firstPtsUs) * 1_000L) {
                        int in = codec.dequeueInputBuffer(0);
                        if (in >= 0) {
                            // At track end or the clip limit, an empty end-of-stream buffer is
                            // queued at firstPtsUs + clipLimitUs, so later samples are never read.
                            if (nextPtsUs < 0 || nextPtsUs - input.firstPtsUs >= clipLimitUs) { codec.queueInputBuffer(in, 0, 0, input.firstPtsUs + clipLimitUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                            else { ByteBuffer codecInput = codec.getInputBuffer(in); if (codecInput == null) throw new IOException("Decoder returned no input buffer."); ((Buffer) codecInput).clear(); int size = extractor.readSampleData(codecInput, 0); if (size < 0) throw new IOException("Video ended unexpectedly after timestamp inspection."); if (size > codecInput.capacity()) throw new IOException("Encoded sample exceeds the decoder input buffer capacity."); int sampleFlags = extractor.getSampleFlags(); if ((sampleFlags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) throw new IOException("Encrypted samples are unsupported."); if ((sampleFlags & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) throw new IOException("Partial-frame samples are unsupported. Use an ordinary MP4 with complete AVC access units."); codec.queueInputBuffer(in, 0, size, nextPtsUs, 0); measurements.submitted(nextPtsUs, System.nanoTime()); extractor.advance(); }
                            lastForwardProgress = System.nanoTime();
                        }
                    }
                }
                // Since nextReport starts at 0, the first pass publishes at once, then about once
                // per second.
                if (now >= nextReport) { report = heading(input, mode, durationSeconds, actual, classification, lowLatency, diagnostic) + "\nRUNNING\n" + measurements.report(now, false); summary = "Actual: " + actual + " | " + classification + "\n" + measurements.liveSummary(now); publish(); nextReport = now + 1_000_000_000L; }
                // No sleep once end of stream has been seen, so finishing is not delayed.
                if (!outputDone) Thread.sleep(1);
            }
            // End of stream with no measured frames counts as a failure, not a result.
            if (measurements.outputs() == 0) throw new IOException("Decoder reached EOS without producing any measured video frames.");
            // Waits one period past the last deadline, capped at the clip end, then 150 ms more
            // for late render callbacks.
            waitUntil(Math.min(lastRenderNanos + periodUs * 1_000L, startNanos + clipLimitUs * 1_000L)); finishNanos = System.nanoTime();
            waitUntil(finishNanos + 150_000_000L); checkCancelled();
            // Cancellation and interrupts leave error null; other exceptions become error text.
            // Cleanup first revokes rendering, stops the codec only if it started, and appends
            // each release failure. It then gives the render thread up to 500 ms to exit. The
            // final state is ERROR, CANCELLED if cancelled or not drained, or COMPLETED.
            drained = true;
        } catch (Cancelled | InterruptedException cancel) { error = null; cancelled = true; }
        catch (Exception exception) { error = failure(exception); Log.e(TAG, "Hardware decoder failed: " + error, exception); }
        finally { synchronized (surfaceGate) { renderAllowed = false; } if (codec != null) { if (codecStarted) try { codec.stop(); } catch (RuntimeException exception) { error = append(error, "Codec stop: " + failure(exception)); } try { codec.release(); } catch (RuntimeException exception) { error = append(error, "Codec release: " + failure(exception)); } } if (extractor != null) try { extractor.release(); } catch (RuntimeException exception) { error = append(error, "Extractor release: " + failure(exception)); } if (renderThread != null) { renderThread.quitSafely(); try { renderThread.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } } if (finishNanos == 0) finishNanos = System.nanoTime(); transition(error != null ? BenchmarkState.ERROR : (cancelled || !drained ? BenchmarkState.CANCELLED : BenchmarkState.COMPLETED));
            // startNanos stays 0 when the codec never started, and the report is then given 0 as
            // its end time.
            report = heading(input, mode, durationSeconds, actual, classification, lowLatency, diagnostic) + "\nResult: " + state + (state == BenchmarkState.CANCELLED ? " (partial measurements)" : "") + "\nDecoder errors: " + (error == null ? "None observed" : error) + "\n" + measurements.report(startNanos == 0 ? 0 : finishNanos, true);
            summary = "Actual: " + actual + "\n" + measurements.liveSummary(finishNanos) + "\nDecoder errors: " + (error == null ? "None observed" : error);
            // The report is saved before the latch is released, so a caller woken by cancelAndWait
            // finds the final file.
            saveReport(); Log.i(TAG, report); finished.countDown(); publish(); }
    }

    /**
     * Polls in 1 ms steps, checking cancellation each time, and returns at once if the deadline
     * has passed.
     */
    private void waitUntil(long deadlineNanos) throws Cancelled, InterruptedException { while (System.nanoTime() < deadlineNanos) { checkCancelled(); Thread.sleep(1); } }
    private static String append(String a, String b) { return a == null ? b : a + "\n" + b; }
    /**
     * The output argument is the decoder's latest output-format text, or "Unavailable" if none
     * arrived.
     */
    private static String heading(SampleMetadata input, BenchmarkMode mode, double duration, String actual, String classification, String lowLatency, String output) {
        return "PC Stream LOCAL DECODER BENCHMARK\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + " | Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT + "\nMode: " + mode + " | Target: " + BenchmarkMeasurements.number(duration) + " s | Uninterrupted, no looping, no decoder resets\n" + input.report() + "\nRequested decoder: " + DECODER + "\nActual component: " + actual + "\nClassification: " + classification + "\nFEATURE_LowLatency advertised: " + lowLatency + "\nKEY_LOW_LATENCY: not requested\nOutput format: " + output + "\nWi-Fi low-latency mode: not requested by benchmark (existing Session/Diagnostics policy)";
    }
}
