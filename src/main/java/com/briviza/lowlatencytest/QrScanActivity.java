/*
 * Shows a full-screen back-camera preview and returns the text of the first QR code it decodes to
 * the caller as the activity result. The camera permission is checked on each resume. startCamera
 * creates a background handler thread, open picks a back-facing camera and an ImageReader, and
 * startPreview sends one repeating request to both the preview and the reader. Each frame reaches
 * onImage on that thread, which copies the luminance plane and passes it to decode. onPause
 * releases everything through stopCamera, and a non-null thread marks a start that has not yet
 * been stopped.
 */
package com.briviza.lowlatencytest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the desktop's pairing QR code.
 *
 * Camera2 feeds an ImageReader (YUV_420_888) and ZXing decodes the Y plane.
 * Decoding runs on a background thread and always takes the newest frame.
 */
public final class QrScanActivity extends Activity {

    /** Intent extra carrying the decoded text back to the caller. */
    public static final String EXTRA_TEXT = "qrText";
    /**
     * Request code checked in onRequestPermissionsResult, so results for any other request are
     * ignored.
     */
    private static final int REQUEST_CAMERA = 51;
    // Capture size for the preview and for decoding
    private static final int W = 1280;
    private static final int H = 720;

    /**
     * Set up once in onCreate, then used for each frame on the scan thread; decode resets it after
     * every attempt so no state carries from one frame to the next.
     */
    private final MultiFormatReader decoder = new MultiFormatReader();
    private TextureView preview;
    private TextView hint;
    private CameraDevice camera;
    private CameraCaptureSession capture;
    private ImageReader reader;
    /**
     * Created by startCamera and cleared by stopCamera together with handler; open also captures
     * it to tell a stale camera callback from a current one.
     */
    private HandlerThread thread;
    private Handler handler;
    /**
     * Set after the first successful decode and never reset, so frames that arrive before finish()
     * takes effect are closed without being decoded.
     */
    private volatile boolean done;
    /** Set when the user refuses the camera, so a resume does not ask again. */
    private boolean refused;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lang.apply(this);
        // Limiting the formats to QR keeps ZXing from trying other barcode types on every frame,
        // and TRY_HARDER spends more time per frame for a better chance of finding a code.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        decoder.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        hint = new TextView(this);
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(18f);
        hint.setBackgroundColor(0x99000000);
        hint.setPadding(32, 24, 32, 24);
        hint.setText(Lang.t("Point the camera at the QR code in Sila Host on your PC"));
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        Button cancel = new Button(this);
        cancel.setText(Lang.t("CANCEL"));
        // Cancel returns RESULT_CANCELED with no data, so the caller can tell it apart from a
        // scan.
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        root.addView(cancel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume because the permission can be revoked while paused; when
        // granted, the result callback starts the camera. Once refused, it is not asked again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!refused) requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_CAMERA) return;
        // An empty results array, as when the request is interrupted, is treated as a refusal, so
        // later resumes do not ask again.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            refused = true;
            hint.setText(Lang.t("Camera permission is needed to scan the QR code. You can still type the address on the home screen."));
        }
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is free while the activity is in the
        // background; onResume starts it again.
        stopCamera();
        super.onPause();
    }

    @SuppressWarnings("MissingPermission")
    private void startCamera() {
        // Guards against a double start, for example when onResume has already started the camera
        // and a permission result arrives afterwards.
        if (thread != null) return;
        thread = new HandlerThread("qr-scan");
        thread.start();
        handler = new Handler(thread.getLooper());
        // If the TextureView surface is not ready yet, opening waits for the listener's available
        // callback.
        if (preview.isAvailable()) {
            open();
        } else {
            preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { open(); }
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
                // Returning true lets the TextureView release the SurfaceTexture itself.
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                public void onSurfaceTextureUpdated(SurfaceTexture s) {}
            });
        }
    }

    @SuppressWarnings("MissingPermission")
    private void open() {
        try {
            CameraManager manager = getSystemService(CameraManager.class);
            String id = null;
            // Uses the first camera that reports a back-facing lens; a camera with no facing value
            // counts as not back-facing.
            for (String c : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(c)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    id = c;
                    break;
                }
            }
            if (id == null) {
                hint.setText(Lang.t("No back camera found."));
                return;
            }
            // Two buffers let one image be held while the next arrives; acquireLatestImage in
            // onImage then drops the older one, so decoding keeps up with the live view.
            reader = ImageReader.newInstance(W, H, ImageFormat.YUV_420_888, 2);
            // Frames are delivered on the scan thread, so decoding never blocks the UI.
            reader.setOnImageAvailableListener(this::onImage, handler);
            // These callbacks run on the UI thread, in turn with onPause. A camera that opens after
            // a pause (stopCamera found none to close) is closed at once.
            HandlerThread opening = thread;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    // After a stop, thread is null, or it is a new thread if a fresh start has
                    // followed, so a device that opens late is closed instead of being stored in
                    // camera.
                    if (thread != opening) { device.close(); return; }
                    camera = device;
                    startPreview();
                }
                @Override public void onDisconnected(CameraDevice device) {
                    device.close();
                    camera = null;
                }
                @Override public void onError(CameraDevice device, int err) {
                    device.close();
                    camera = null;
                    runOnUiThread(() -> hint.setText(Lang.t("The camera could not be opened (" + err + ").")));
                }
            }, new Handler(getMainLooper()));
        } catch (CameraAccessException | SecurityException e) {
            // SecurityException covers the permission being revoked between the check in onResume
            // and this call.
            hint.setText(Lang.t("The camera could not be opened: " + e.getMessage()));
        }
    }

    private void startPreview() {
        try {
            SurfaceTexture st = preview.getSurfaceTexture();
            // The texture can be gone if the view was torn down, and camera can already be
            // cleared, so nothing is started then.
            if (st == null || camera == null) return;
            // Sizing the texture buffer to the capture size keeps the preview stream at the same
            // resolution as the reader.
            st.setDefaultBufferSize(W, H);
            Surface previewSurface = new Surface(st);
            CaptureRequest.Builder builder =
                    camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            // Both surfaces get every frame of the one repeating request, so the frames that are
            // decoded are the ones the user sees.
            builder.addTarget(reader.getSurface());
            // Continuous autofocus keeps refocusing while the phone moves toward the code.
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            camera.createCaptureSession(Arrays.asList(previewSurface, reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession session) {
                            capture = session;
                            try {
                                // No capture callback is needed because frames arrive through the
                                // reader; the exceptions caught here can arise when the session or
                                // camera has been closed in the meantime.
                                session.setRepeatingRequest(builder.build(), null, handler);
                            } catch (CameraAccessException | IllegalStateException ignored) {
                            }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession session) {
                            runOnUiThread(() -> hint.setText(Lang.t("The camera preview could not start.")));
                        }
                    }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            hint.setText(Lang.t("The camera preview could not start."));
        }
    }

    private void onImage(ImageReader r) {
        Image img = r.acquireLatestImage();
        if (img == null) return;
        try {
            if (done) return;                       // already decoded, ignore backlog
            Image.Plane y = img.getPlanes()[0];     // full-resolution luminance
            ByteBuffer buf = y.getBuffer();
            int w = img.getWidth();
            int h = img.getHeight();
            // The row stride can exceed the width because of padding at the end of each row, so
            // copying w bytes from each row start packs the plane tightly. For example, with w
            // 1280 and a stride of 1344, row 2 is read from offset 2688 into data[2560..3839].
            int rowStride = y.getRowStride();
            byte[] data = new byte[w * h];
            for (int row = 0; row < h; row++) {
                buf.position(row * rowStride);
                buf.get(data, row * w, w);
            }
            String text = decode(data, w, h);
            if (text != null) {
                // Set before posting to the UI thread, so frames handled before finish() runs
                // return early.
                done = true;
                runOnUiThread(() -> {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, text));
                    finish();
                });
            }
        } catch (RuntimeException ignored) {
            // A bad frame is simply skipped; the next one is coming in a moment.
        } finally {
            // Runs on every path, including the early return, because the reader holds only two
            // images and an unclosed one would stall delivery.
            img.close();
        }
    }

    private String decode(byte[] data, int w, int h) {
        try {
            // Uses the whole frame as the crop area, with no horizontal mirroring.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    data, w, h, 0, 0, w, h, false);
            return decoder.decodeWithState(
                    new BinaryBitmap(new HybridBinarizer(src))).getText();
        } catch (NotFoundException none) {
            // No code in this frame; runtime errors propagate to the catch in onImage, which skips
            // the frame.
            return null;
        } finally {
            decoder.reset();
        }
    }

    private void stopCamera() {
        try {
            // Closing the session can throw if it is already closed; the exception is swallowed so
            // the camera, reader and thread are still released.
            if (capture != null) capture.close();
        } catch (RuntimeException ignored) {
        }
        capture = null;
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (thread != null) {
            // quitSafely lets messages already due, such as a frame being decoded, finish before
            // the thread stops; handler is cleared with it so the next startCamera builds a new
            // pair.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }
}
