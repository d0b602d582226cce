/*
 * Stand-in for the phone's back camera (camera2) pointed at the PC's screen, which shows a QR code.
 *
 * Robolectric has a camera manager, devices and sessions, but no frames. Here a repeating capture
 * request feeds every target surface a frame about 30 times a second, from a thread of its own as
 * a camera would; a frame that reaches an ImageReader is a YUV_420_888 image whose Y plane holds the
 * QR code of the installed text, drawn by zxing's encoder, for the app's own code to decode. Also
 * stood in for, as a phone does them: a TextureView gets its SurfaceTexture once it is on the
 * screen (Robolectric never draws a window with the hardware renderer that hands it one), and a
 * closed ImageReader hands out no more images.
 *
 * A run calls install(text); the shadows are listed in src/test/resources/robolectric.properties.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class QrCamera {
    private QrCamera() {}

    private static final long FRAME_MS = 33;
    /** What the camera sees: the text of the QR code on the PC's screen. */
    private static volatile String scene;
    /** The scene last exposed into each surface's buffer. */
    private static final Map<Surface, String> exposed = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Gives the phone a back camera that sees a QR code holding text (with "" it sees no code), and
     * lets the app use it (the user allowing the camera).
     */
    public static void install(String text) {
        scene = text;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
    }

    /**
     * The luminance of a w x h frame: the PC's screen showing the code, three quarters of the
     * frame high, in the middle of a grey desk.
     */
    static byte[] luminance(String text, int w, int h) {
        byte[] y = new byte[w * h];
        Arrays.fill(y, (byte) 0x70);
        if (text.isEmpty()) return y;
        int side = h * 3 / 4;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int left = (w - code.getWidth()) / 2;
        int top = (h - code.getHeight()) / 2;
        for (int r = 0; r < code.getHeight(); r++) {
            for (int c = 0; c < code.getWidth(); c++) {
                y[(top + r) * w + left + c] = code.get(c, r) ? (byte) 0x18 : (byte) 0xE8;
            }
        }
        return y;
    }

    /** A repeating request exposes a frame into each of its targets until the session closes. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        private Thread sensor;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            stopSensor();
            Collection<Surface> targets = request.getTargets();
            String seen = scene;
            sensor = new Thread(() -> {
                try {
                    while (true) {
                        for (Surface target : targets) {
                            exposed.put(target, seen);
                            try {
                                target.unlockCanvasAndPost(target.lockCanvas(null));
                            } catch (IllegalStateException noBuffers) {
                                // A surface with no native window (the preview, in NATIVE
                                // graphics) takes no frames.
                            }
                        }
                        Thread.sleep(FRAME_MS);
                    }
                } catch (InterruptedException stopped) {
                    // the session closed
                }
            }, "camera-sensor");
            sensor.setDaemon(true);
            sensor.start();
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            stopSensor();
            super.close();
        }

        private void stopSensor() {
            if (sensor == null) return;
            sensor.interrupt();
            try {
                sensor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            sensor = null;
        }
    }

    /** An image from a surface the camera fills: its planes hold the frame. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation(minSdk = 31)
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage)
                throws ClassNotFoundException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            String text = exposed.get(reader.getSurface());
            if (text == null) return null;
            int w = image.getWidth();
            int h = image.getHeight();
            Class<?> planeClass = Class.forName(image.getClass().getName() + "$SurfacePlane", false,
                    image.getClass().getClassLoader());
            Object planes = Array.newInstance(planeClass, numPlanes);
            for (int i = 0; i < numPlanes; i++) {
                ByteBuffer buffer;
                int rowStride;
                if (i == 0) {
                    buffer = ByteBuffer.wrap(luminance(text, w, h));
                    rowStride = w;
                } else {
                    // Chroma at half resolution, neutral: the scene is black, white and grey.
                    byte[] chroma = new byte[(w / 2) * (h / 2)];
                    Arrays.fill(chroma, (byte) 0x80);
                    buffer = ByteBuffer.wrap(chroma);
                    rowStride = w / 2;
                }
                Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                        ClassParameter.from(image.getClass(), image),
                        ClassParameter.from(int.class, rowStride),
                        ClassParameter.from(int.class, 1),
                        ClassParameter.from(ByteBuffer.class, buffer)));
            }
            return planes;
        }
    }

    /** Closing also runs ImageReader's own close, so frames still queued find no image. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject private ImageReader reader;

        @Implementation
        @Override
        protected void close() {
            super.close();
            reflector(ReaderReflector.class, reader).close();
        }
    }

    @ForType(ImageReader.class)
    interface ReaderReflector {
        @Direct
        void close();
    }

    /**
     * A TextureView gets its SurfaceTexture when the screen first shows it (on a phone: its first
     * hardware-drawn frame), and then tells its listener.
     */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        @RealObject private TextureView view;

        @Implementation
        protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
            reflector(TextureViewReflector.class, view).setSurfaceTextureListener(listener);
            view.post(() -> {
                if (view.getSurfaceTexture() != null) return;
                SurfaceTexture texture = new SurfaceTexture(false);
                view.setSurfaceTexture(texture);
                TextureView.SurfaceTextureListener l = view.getSurfaceTextureListener();
                if (l != null) l.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            });
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener);
    }
}
