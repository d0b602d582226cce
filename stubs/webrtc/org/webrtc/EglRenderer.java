package org.webrtc;

import android.view.Surface;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java.
 * Drawing on a screen is a renderer: this one draws nothing and counts the frames it receives.
 * For tests, the count over all renderers is {@link #framesReceived()}, and the last frame's
 * rotated size {@link #lastFrameSize()}, as "1280x720" ("" before any frame).
 */
public class EglRenderer implements VideoSink {
    private static final AtomicLong frames = new AtomicLong();
    private static volatile String lastSize = "";

    public EglRenderer(String name) {
    }

    public static long framesReceived() {
        return frames.get();
    }

    public static String lastFrameSize() {
        return lastSize;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    }

    public void createEglSurface(Surface surface) {
    }

    public void releaseEglSurface(Runnable completionCallback) {
        completionCallback.run();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        lastSize = frame.getRotatedWidth() + "x" + frame.getRotatedHeight();
        frames.incrementAndGet();
    }

    public void release() {
    }
}
