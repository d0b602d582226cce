/*
 * Adapts an Android SurfaceView to VideoSurfaceTarget. It mirrors the holder callbacks into a
 * cached surface and size and passes each change to the single listener. A listener is given null
 * and 0×0 when the surface is destroyed, when another listener replaces it, and on close(), so it
 * does not keep a surface this target has let go.
 */
package com.briviza.lowlatencytest.session;

import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class SurfaceViewTarget implements VideoSurfaceTarget, SurfaceHolder.Callback, AutoCloseable {
    private final SurfaceHolder holder;

    private Surface surface;
    private int width;
    private int height;
    private Listener listener;

    public SurfaceViewTarget(SurfaceView view) {
        holder = view.getHolder();
        holder.addCallback(this);
        // The surface can exist before the callback is added, and surfaceCreated and
        // surfaceChanged are not called for it afterwards, so it and its size are read here.
        if (holder.getSurface().isValid()) {
            surface = holder.getSurface();
            Rect frame = holder.getSurfaceFrame();
            width = frame.width();
            height = frame.height();
        }
    }

    @Override
    public void setListener(Listener newListener) {
        // Setting the same listener again does not clear it first; it just receives the current
        // surface once more.
        if (listener != null && listener != newListener) {
            listener.onSurfaceChanged(null, 0, 0);
        }
        listener = newListener;
        notifyListener();
    }

    @Override
    public Surface currentSurface() {
        return surface;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        notifyListener();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        surface = holder.getSurface();
        notifyListener();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        width = 0;
        height = 0;
        notifyListener();
    }

    private void notifyListener() {
        // Copied to a local so the null check and the call use the same listener.
        Listener callback = listener;
        if (callback != null) callback.onSurfaceChanged(surface, width, height);
    }

    @Override
    public void close() {
        surface = null;
        width = 0;
        height = 0;
        // Notified before the listener is dropped so the last listener releases the surface.
        notifyListener();
        listener = null;
        holder.removeCallback(this);
    }
}
