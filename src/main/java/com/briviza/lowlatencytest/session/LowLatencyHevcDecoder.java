package com.briviza.lowlatencytest.session;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.EglBase;
import org.webrtc.EncodedImage;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoFrame;

/**
 * Minimum-latency HEVC decoder: MediaCodec owned directly, decoding onto the
 * WebRTC SurfaceTexture or, when a screen surface is lent, straight onto the screen.
 *
 * The format carries KEY_LOW_LATENCY (API 30+), vdec-lowlatency and priority 0,
 * plus the Qualcomm vendor low-latency keys on Qualcomm codecs. On the texture
 * path at most one rendered buffer is held at the renderer at a time.
 */
public final class LowLatencyHevcDecoder implements VideoDecoder {
  private static final String TAG = "BriviZaLLDecoder";

  /** Maximum smoothing delay for new decoders; zero or less disables smoothing. */
  static volatile long smoothingMaxMs;
  /** Decoder input -> output time, summed over frames. */
  final AtomicLong decoderNs = new AtomicLong();

  /** The live instance, or null when none is running. */
  static volatile LowLatencyHevcDecoder current;
  /** Native frame height of the stream being received; used for the initial
   *  size when the decoder settings give none. */
  public static volatile int expectedHeight = 1080;
  /** Frame counters: queued into the codec, reported to the callback, shown,
   *  input-buffer waits, and frames sent before the previous one arrived. */
  volatile int framesIn;
  volatile int framesOut;
  volatile int framesShown;
  volatile int inputWaits;
  volatile int outputDropped;

  /**
   * Source of a screen surface the codec can render into directly, bypassing
   * the SurfaceTextureHelper texture pipeline.
   */
  interface Screen {
    Surface take();
    void shown(long presentationNs);
    void giveBack();
  }
  /**
   * Stands in for pixels when frames go straight to the screen. retain and release do nothing
   * because it holds no per-frame data. toI420 allocates one shared buffer on first use and
   * retains it on each call, so each caller's release balances its own retain.
   */
  static final class PlaceholderBuffer implements VideoFrame.Buffer {
    private final int w;
    private final int h;
    private JavaI420Buffer black;
    PlaceholderBuffer(int w, int h) { this.w = w; this.h = h; }
    @Override public int getWidth() { return w; }
    @Override public int getHeight() { return h; }
    @Override public synchronized VideoFrame.I420Buffer toI420() {
      if (black == null) black = JavaI420Buffer.allocate(w, h);
      black.retain();
      return black;
    }
    @Override public void retain() {}
    @Override public void release() {}
    @Override public VideoFrame.Buffer cropAndScale(
        int cropX, int cropY, int cropW, int cropH, int scaleW, int scaleH) {
      // Ignores the crop and keeps only the scaled size.
      return new PlaceholderBuffer(scaleW, scaleH);
    }
  }
  /**
   * Keyed by presentation time in microseconds. Each value is {arrival elapsedRealtime ms,
   * captureTimeNs, System.nanoTime at queueing}. Frames the codec never outputs would stay here,
   * so the map is cleared outright past 64 entries.
   */
  private final ConcurrentHashMap<Long, long[]> pending = new ConcurrentHashMap<>();
  final AtomicLong decoderCount = new AtomicLong();
  /** Decoder output -> frame shown time, summed over frames. */
  final AtomicLong screenPathNs = new AtomicLong();
  final AtomicLong screenPathCount = new AtomicLong();
  /** Allows at most one frame at the renderer. */
  private final ScreenHandoff handoff = new ScreenHandoff();
  /** Time the output thread spent waiting for the renderer to take the
   *  previous frame. */
  final AtomicLong holdNs = new AtomicLong();
  final AtomicLong holdCount = new AtomicLong();
  /** Output time per presentation time, for frames rendered directly to the
   *  screen and not yet shown. */
  private final ConcurrentHashMap<Long, Long> onTheWay = new ConcurrentHashMap<>();
  /** Per-frame timeline: arrival, decoder output and shown times. */
  final FrameTimeline timeline = new FrameTimeline();
  /**
   * Presentation time to timeline slot. Entries are removed when the frame is shown, and the map
   * is cleared past 256 entries.
   */
  private final ConcurrentHashMap<Long, Integer> slots = new ConcurrentHashMap<>();
  final boolean lowLatencyKeySet;

  /**
   * Replaces the smoother; zero or less disables smoothing, and smoothingDelayMs then reports -1.
   */
  void setSmoothing(long maxMs) {
    smoother = maxMs > 0 ? new Smoother(maxMs) : null;
  }
  long smoothingDelayMs() {
    Smoother s = smoother;
    return s == null ? -1 : s.delayMs();
  }

  private final String codecName;
  private final EglBase.Context eglContext;
  private SurfaceTextureHelper helper;
  private Surface surface;
  private MediaCodec codec;
  private HandlerThread renderedThread;
  private VideoDecoder.Callback callback;
  private Thread output;
  private volatile boolean running;
  private boolean keyFrameRequired = true;
  private final Screen screen;
  private volatile Smoother smoother =
      smoothingMaxMs > 0 ? new Smoother(smoothingMaxMs) : null;
  /** Whether screen was taken for this session (returned on release). */
  private volatile boolean screenTaken;
  /** Whether the codec accepted the full low-latency format. */
  volatile boolean vendorKeyAccepted;

  LowLatencyHevcDecoder(String codecName, EglBase.Context eglContext,
      Screen screen) {
    this.codecName = codecName;
    this.eglContext = eglContext;
    this.screen = screen;
    // True exactly on API 30+, the same condition under which both configure attempts set
    // KEY_LOW_LATENCY.
    lowLatencyKeySet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }

  String name() { return codecName; }

  boolean direct() { return direct; }

  /** True while the codec renders into the screen surface. */
  private volatile boolean direct;

  LowLatencyHevcDecoder(String codecName, EglBase.Context eglContext) {
    this(codecName, eglContext, null);
  }

  private volatile int width;
  private volatile int height;
  private void shownSlot(long pts, long ns) {
    Integer slot = slots.remove(pts);
    if (slot != null) timeline.shown(slot, ns);
  }

  /** Display with the codec; returns false when the codec is not running or
   *  refuses the surface. */
  synchronized boolean toScreen(Surface screen) {
    MediaCodec c = codec;
    if (c == null || !running) return false;
    try {
      c.setOutputSurface(screen);
    } catch (RuntimeException e) {
      Log.w(TAG, "setOutputSurface(screen) refused: " + e);
      direct = false;
      return false;
    }
    direct = true;
    handoff.reset();
    Log.i(TAG, "DIRECT_TO_SCREEN on");
    return true;
  }

  synchronized void toTexture() {
    MediaCodec c = codec;
    if (c == null || !direct) return;
    try {
      c.setOutputSurface(surface);
    } catch (RuntimeException e) {
      Log.w(TAG, "setOutputSurface(texture) refused: " + e);
    }
    direct = false;
    // Frames sent to the screen are no longer awaited.
    onTheWay.clear();
    Log.i(TAG, "DIRECT_TO_SCREEN off (no screen)");
  }

  /** Whether the codec name belongs to a Qualcomm decoder. */
  static boolean qualcomm(String codecName) {
    // A null name becomes "" and is not Qualcomm. ROOT keeps the lowercasing independent of the
    // device locale.
    String name = codecName == null ? "" : codecName.toLowerCase(Locale.ROOT);
    return name.startsWith("omx.qcom.") || name.startsWith("c2.qti.");
  }

  static void applyLowLatency(MediaFormat format, int sdkInt) {
    if (sdkInt >= Build.VERSION_CODES.R) {
      format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
    }
    // Set on every API level, unlike KEY_LOW_LATENCY.
    format.setInteger("vdec-lowlatency", 1);
    format.setInteger(MediaFormat.KEY_PRIORITY, 0);
  }

  static void applyLowLatency(MediaFormat format, int sdkInt, String codecName) {
    applyLowLatency(format, sdkInt);
    if (qualcomm(codecName)) {
      // Qualcomm vendor keys: low-latency decode and picture order output.
      format.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
      format.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
    }
  }

  @Override
  public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
    callback = decodeCallback;
    // Width is derived at 16:9 with integer division, e.g. 1080 gives 1920 and 720 gives 1280.
    width = settings.width > 0 ? settings.width : expectedHeight * 16 / 9;
    height = settings.height > 0 ? settings.height : expectedHeight;
    try {
      helper = SurfaceTextureHelper.create("briviza-ll-decoder", eglContext);
      if (helper == null) return VideoCodecStatus.FALLBACK_SOFTWARE;
      helper.setTextureSize(width, height);
      helper.startListening(this::onTexture);
      surface = new Surface(helper.getSurfaceTexture());

      codec = MediaCodec.createByCodecName(codecName);
      MediaFormat format =
          MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
      applyLowLatency(format, Build.VERSION.SDK_INT, codecName);
      try {
        codec.configure(format, surface, null, 0);
        // Stays false when only the fallback format was accepted.
        vendorKeyAccepted = true;
      } catch (RuntimeException e) {
        // A vendor key a codec refuses must not cost the codec: fall back to
        // the standard key alone.
        Log.w(TAG, "low-latency configure refused, retrying with the standard key only: " + e);
        // reset returns the codec to the uninitialized state so it can be configured again. If the
        // second configure fails, the outer catch releases everything and falls back to software.
        codec.reset();
        MediaFormat basic =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          basic.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        codec.configure(basic, surface, null, 0);
      }
      if (screen != null) {
        renderedThread = new HandlerThread("briviza-ll-shown");
        renderedThread.start();
        codec.setOnFrameRenderedListener(
            (mediaCodec, pts, nano) -> {
              long now = System.nanoTime();
              // A render time is used only if it lies within the last second and not in the
              // future; otherwise now is used, e.g. a reported 0 becomes now.
              long drawN = nano > now - 1_000_000_000L && nano <= now ? nano : now;
              Long out = onTheWay.remove(pts);
              if (out != null) {
                screenPathNs.addAndGet(Math.max(0, drawN - out));
                screenPathCount.incrementAndGet();
              }
              shownSlot(pts, drawN);
              screen.shown(drawN);
            },
            new Handler(renderedThread.getLooper()));
      }
      codec.start();
    } catch (Exception e) {
      Log.e(TAG, "init failed", e);
      release();
      return VideoCodecStatus.FALLBACK_SOFTWARE;
    }
    // Must be true before the output thread starts, or outputLoop exits at once; toScreen below
    // also needs it.
    running = true;
    keyFrameRequired = true;
    current = this;
    output = new Thread(this::outputLoop, "briviza-ll-decoder-out");
    output.start();
    // logcat-greppable proof line: name + whether the real latency key was set.
    Log.i(
        TAG,
        "LOW_LATENCY_DECODER_STARTED "
            + codecName
            + " "
            + width
            + "x"
            + height
            + " lowLatencyKey="
            + lowLatencyKeySet);
    if (screen != null) {
      // screenTaken is set before toScreen so the surface can be handed back right away if the
      // codec refuses it.
      Surface lent = screen.take();
      if (lent != null) {
        screenTaken = true;
        if (!toScreen(lent)) {
          screenTaken = false;
          screen.giveBack();
        }
      }
    }
    return VideoCodecStatus.OK;
  }

  @Override
  public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
    if (codec == null || !running || callback == null) {
      return VideoCodecStatus.UNINITIALIZED;
    }
    if (frame.buffer == null || frame.buffer.remaining() == 0) {
      return VideoCodecStatus.ERR_PARAMETER;
    }
    // Frames are dropped until a key frame arrives, since the codec cannot decode from a delta
    // frame.
    if (keyFrameRequired) {
      if (frame.frameType == EncodedImage.FrameType.VideoFrameKey) {
        keyFrameRequired = false;
      } else {
        return VideoCodecStatus.NO_OUTPUT;
      }
    }
    int index;
    try {
      // Waits 8 ms, then up to 492 ms more, 500 ms in all; inputWaits counts frames that needed
      // the second wait.
      index = codec.dequeueInputBuffer(8_000);
      if (index < 0) {
        inputWaits++;
        index = codec.dequeueInputBuffer(492_000);
      }
    } catch (IllegalStateException e) {
      return VideoCodecStatus.ERROR;
    }
    if (index < 0) {
      Log.w(TAG, "no input buffer");
      return VideoCodecStatus.ERROR;
    }
    ByteBuffer input = codec.getInputBuffer(index);
    if (input == null || input.capacity() < frame.buffer.remaining()) {
      // An empty buffer is queued to hand the dequeued index back; otherwise the codec loses that
      // input slot.
      codec.queueInputBuffer(index, 0, 0, 0, 0);
      return VideoCodecStatus.ERROR;
    }
    input.clear();
    // duplicate leaves frame.buffer's position untouched, so remaining() below still gives the
    // frame size.
    input.put(frame.buffer.duplicate());
    // Correlate output frames with their stamps by the presentation time the
    // codec echoes back.
    long ptsUs = frame.captureTimeNs / 1000;
    pending.put(ptsUs, new long[] {SystemClock.elapsedRealtime(), frame.captureTimeNs, System.nanoTime()});
    if (pending.size() > 64) pending.clear();
    int size = frame.buffer.remaining();
    try {
      codec.queueInputBuffer(index, 0, size, ptsUs, 0);
    } catch (IllegalStateException e) {
      return VideoCodecStatus.ERROR;
    }
    framesIn++;
    slots.put(
        ptsUs,
        timeline.arrived(
            System.nanoTime(),
            frame.captureTimeNs,
            size,
            frame.frameType == EncodedImage.FrameType.VideoFrameKey));
    if (slots.size() > 256) slots.clear();
    if (frame.encodedWidth > 0 && frame.encodedHeight > 0
        && (frame.encodedWidth != width || frame.encodedHeight != height)) {
      // Track the stream's encoded size.
      width = frame.encodedWidth;
      height = frame.encodedHeight;
    }
    return VideoCodecStatus.OK;
  }

  private volatile long[] rendering;

  private void outputLoop() {
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    while (running) {
      int index;
      try {
        // The 50 ms timeout makes the loop recheck running at least that often, well within
        // release's one-second join.
        index = codec.dequeueOutputBuffer(bufferInfo, 50_000);
      } catch (IllegalStateException e) {
        return;
      }
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat outputFormat = codec.getOutputFormat();
        int w = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int h = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        if (outputFormat.containsKey(MediaFormat.KEY_CROP_RIGHT)
            && outputFormat.containsKey(MediaFormat.KEY_CROP_LEFT)) {
          // Crop bounds are inclusive, e.g. left 0 and right 1919 give 1920; a 1088-row buffer
          // with bottom 1079 gives 1080.
          w =
              outputFormat.getInteger(MediaFormat.KEY_CROP_RIGHT)
                  + 1
                  - outputFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
        }
        if (outputFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM)
            && outputFormat.containsKey(MediaFormat.KEY_CROP_TOP)) {
          h =
              outputFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM)
                  + 1
                  - outputFormat.getInteger(MediaFormat.KEY_CROP_TOP);
        }
        width = w;
        height = h;
        SurfaceTextureHelper textureHelper = helper;
        if (textureHelper != null) textureHelper.setTextureSize(w, h);
        continue;
      }
      // Other negative indices, such as try-again-later, are skipped.
      if (index < 0) continue;
      long[] stamps = pending.remove(bufferInfo.presentationTimeUs);
      long outN = System.nanoTime();
      if (stamps != null) { decoderNs.addAndGet(outN - stamps[2]); decoderCount.incrementAndGet(); }
      // get rather than remove: shownSlot removes the entry once the frame is shown.
      Integer slot = slots.get(bufferInfo.presentationTimeUs);
      if (slot != null) timeline.ready(slot, outN);
      if (direct) {
        // Direct mode: the frame-rendered listener closes the screen path.
        onTheWay.put(bufferInfo.presentationTimeUs, outN);
        if (onTheWay.size() > 64) onTheWay.clear();
        try {
          // A release timestamp of now asks the codec to render immediately.
          codec.releaseOutputBuffer(index, System.nanoTime());
        } catch (IllegalStateException e) {
          return;
        }
        framesShown++;
        reportDirect(stamps, bufferInfo.presentationTimeUs);
        continue;
      }
      // One frame at the renderer at most: wait briefly for the previous one
      // to arrive before sending the next.
      long haveN = System.nanoTime();
      boolean wasFree;
      try {
        // If the previous frame is still out after the wait, this one is sent anyway and counted
        // in outputDropped.
        wasFree = handoff.awaitFree(ScreenHandoff.MAX_WAIT_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      long gotN = System.nanoTime();
      holdNs.addAndGet(gotN - haveN);
      holdCount.incrementAndGet();
      if (!wasFree) outputDropped++;
      handoff.sent();
      // {pts, arrival ms, capture ns, output ns}. Without stamps, pts * 1000 rebuilds the capture
      // time to microsecond precision, e.g. 1,234,567 ns comes back as 1,234,000.
      rendering = new long[] {
        bufferInfo.presentationTimeUs,
        stamps != null ? stamps[0] : SystemClock.elapsedRealtime(),
        stamps != null ? stamps[1] : bufferInfo.presentationTimeUs * 1000L,
        outN
      };
      try {
        codec.releaseOutputBuffer(index, true);
      } catch (IllegalStateException e) {
        return;
      }
    }
  }

  /** Reports a frame rendered directly to the screen to the callback, carried
   *  by a placeholder buffer of the current size. */
  private void reportDirect(long[] stamps, long ptsUs) {
    Callback cb = callback;
    if (cb == null) return;
    int w = width;
    int h = height;
    PlaceholderBuffer buffer = placeholder;
    if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
      buffer = new PlaceholderBuffer(w, h);
      placeholder = buffer;
    }
    // Zero when the frame has no stamps.
    int decodeMs =
        (int)
            (SystemClock.elapsedRealtime()
                - (stamps != null ? stamps[0] : SystemClock.elapsedRealtime()));
    framesOut++;
    cb.onDecodedFrame(
        new VideoFrame(
            buffer, 0, stamps != null ? stamps[1] : ptsUs * 1000L),
        decodeMs,
        null);
  }

  private PlaceholderBuffer placeholder;

  private void onTexture(VideoFrame frame) {
    long[] stamps = rendering;
    rendering = null;
    // The texture has arrived: the next frame may be sent.
    handoff.arrived();
    if (stamps == null || callback == null) return;
    shownSlot(stamps[0], System.nanoTime());
    int decodeMs = (int) (SystemClock.elapsedRealtime() - stamps[1]);
    screenPathNs.addAndGet(System.nanoTime() - stamps[3]);
    screenPathCount.incrementAndGet();
    VideoFrame out =
        new VideoFrame(frame.getBuffer(), 0, stamps[2]);
    framesOut++;
    framesShown++;
    callback.onDecodedFrame(out, decodeMs, null);
  }

  @Override
  public VideoCodecStatus release() {
    // running is cleared first so the output loop stops dequeuing before the codec is stopped; the
    // join waits at most one second.
    running = false;
    if (current == this) current = null;
    // Wakes an output thread blocked in awaitFree so the join does not wait out its timeout.
    handoff.reset();
    if (output != null) {
      try {
        output.join(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      output = null;
    }
    synchronized (this) {
      if (codec != null) {
        try {
          codec.stop();
        } catch (RuntimeException e) {
          // A codec already stopped on error still needs release().
        }
        codec.release();
        codec = null;
      }
      direct = false;
    }
    // The screen is handed back only after the codec is released, so the codec is no longer
    // rendering into it.
    if (screenTaken && screen != null) {
      screenTaken = false;
      screen.giveBack();
    }
    if (renderedThread != null) {
      renderedThread.quitSafely();
      renderedThread = null;
    }
    onTheWay.clear();
    if (helper != null) {
      helper.stopListening();
      helper.dispose();
      helper = null;
    }
    if (surface != null) {
      surface.release();
      surface = null;
    }
    pending.clear();
    rendering = null;
    callback = null;
    Log.i(
        TAG,
        "LOW_LATENCY_DECODER_RELEASED in="
            + framesIn
            + " out="
            + framesOut
            + " replacedBeforeShown="
            + outputDropped);
    return VideoCodecStatus.OK;
  }

  @Override
  public String getImplementationName() {
    return codecName + " (PC Stream low-latency)";
  }
}
