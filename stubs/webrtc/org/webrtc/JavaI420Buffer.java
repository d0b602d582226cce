package org.webrtc;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java; plain: a size, with no planes to read. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override public int getWidth() {
        return width;
    }

    @Override public int getHeight() {
        return height;
    }

    @Override public VideoFrame.I420Buffer toI420() {
        return this;
    }

    @Override public void retain() {
    }

    @Override public void release() {
    }

    @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return new JavaI420Buffer(scaleWidth, scaleHeight);
    }
}
