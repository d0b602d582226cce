package com.briviza.lowlatencytest.input;

/**
 * Zoom and pan of the picture.
 *
 * <p>The whole picture always reaches the phone; this class only decides which part of it is shown
 * and how large. It is kept apart from the gesture recogniser: the recogniser reports which way the
 * fingers moved, this knows where the picture is and keeps it over the window.
 */
public final class VideoZoom {

    /** Upper bound of the zoom factor. */
    public static final float MAX_SCALE = 4f;

    // The window's own size, used to keep the image from being left with an empty strip.
    private int frameW;
    private int frameH;

    // The unzoomed image: the stream's resolution fitted inside the frame.
    private int fitW;
    private int fitH;

    // The visible image: its scale and, when zoomed, its top-left corner in the frame.
    private float scale = 1f;
    private float x;
    private float y;

    /**
     * Sets the window the image sits in and the resolution of the stream it shows.
     */
    public void fit(int frameW, int frameH, int streamW, int streamH) {
        if (frameW <= 0 || frameH <= 0 || streamW <= 0 || streamH <= 0) return;
        // Remember the point at the middle of the window, so that zooming on something and then
        // rotating keeps it in the middle.
        float cx = fitW > 0 ? (this.frameW / 2f - x) / width() : 0.5f;
        float cy = fitH > 0 ? (this.frameH / 2f - y) / height() : 0.5f;

        // Example: a 1920x1080 stream in a 1080x2340 frame gives k = min(0.5625, 2.1667) = 0.5625,
        // so 1080x608.
        float k = Math.min(frameW / (float) streamW, frameH / (float) streamH);
        this.frameW = frameW;
        this.frameH = frameH;
        // At least 1 px, so the divisions by width() and height() on the next fit never see zero.
        fitW = Math.max(1, Math.round(streamW * k));
        fitH = Math.max(1, Math.round(streamH * k));

        x = this.frameW / 2f - cx * width();
        y = this.frameH / 2f - cy * height();
        clamp();
    }

    public boolean zoomed() {
        return scale > 1f;
    }

    public float scale() {
        return scale;
    }

    public void reset() {
        scale = 1f;
        // clamp() recentres, since at scale 1 the image fits.
        clamp();
    }

    /**
     * One pinch sample: the previous and the current finger configuration, in frame coordinates.
     * Scaling about the point between the fingers and then moving the image by however far that
     * point moved is exactly what the fingers are doing, so a pinch zooms on what it is over.
     */
    public void pinch(float prevDist, float dist, float prevCx, float prevCy, float cx, float cy) {
        if (fitW <= 0 || prevDist <= 0 || dist <= 0) return;
        // The result stays within 1 to MAX_SCALE whatever the fingers do.
        float next = Math.min(MAX_SCALE, Math.max(1f, scale * dist / prevDist));
        // Snap back to fit when shrinking close to it.
        if (next < 1.03f && next < scale) next = 1f;

        float k = next / scale;
        // The point that was under the old midpoint stays under the new one.
        x = cx - (prevCx - x) * k;
        y = cy - (prevCy - y) * k;
        scale = next;
        clamp();
    }

    public void pan(float dx, float dy) {
        x += dx;
        y += dy;
        clamp();
    }

    public int width() {
        return Math.round(fitW * scale);
    }

    public int height() {
        return Math.round(fitH * scale);
    }

    /** Where to put the image view so that what the code means by (x, y) is what the screen shows. */
    public int left() {
        // Unzoomed, the image is centred with integer division; x and y matter only when zoomed.
        return scale <= 1f ? (frameW - fitW) / 2 : Math.round(x);
    }

    public int top() {
        return scale <= 1f ? (frameH - fitH) / 2 : Math.round(y);
    }

    /**
     * Keeps the picture over the window: centred when it is smaller, otherwise with no empty strip
     * at any edge.
     */
    private void clamp() {
        x = axis(x, frameW, fitW * scale);
        y = axis(y, frameH, fitH * scale);
    }

    private static float axis(float pos, int window, float image) {
        if (image <= window) return (window - image) / 2;   // fits: centred
        // Keeps pos within [window - image, 0], so neither edge shows an empty strip.
        return Math.max(window - image, Math.min(0f, pos));
    }
}
