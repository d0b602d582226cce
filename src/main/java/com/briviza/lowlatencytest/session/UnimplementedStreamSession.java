/*
 * StreamSession with no engine behind it: start() reports ERROR with a fixed message and empty
 * statistics, and stop() reports the new state and detaches the surface.
 */
package com.briviza.lowlatencytest.session;

import com.briviza.lowlatencytest.discovery.HostInfo;
import com.briviza.lowlatencytest.settings.StreamPreferences;

public final class UnimplementedStreamSession implements StreamSession {
    private final UnimplementedSessionState lifecycle = new UnimplementedSessionState();

    private Listener listener;
    private VideoSurfaceTarget target;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void attachVideoSurface(VideoSurfaceTarget target) {
        // With SurfaceViewTarget, clearing the old target's listener sends its previous listener a
        // null surface.
        if (this.target != null) this.target.setListener(null);
        this.target = target;
        // A no-op listener keeps the target registered without using its surface.
        if (target != null) target.setListener((surface, width, height) -> {});
    }

    @Override
    public void start(HostInfo host, StreamPreferences preferences) {
        lifecycle.start();
        // Without a listener the change is not reported, but state() still returns it.
        if (listener != null) {
            listener.onStateChanged(state(), UnimplementedSessionState.MESSAGE);
            listener.onStatistics(StreamStats.unknown());
        }
    }

    @Override
    public void stop() {
        lifecycle.stop();
        attachVideoSurface(null);
        if (listener != null) listener.onStateChanged(state(), "Session stopped.");
    }

    @Override
    public ConnectionState state() {
        return lifecycle.state();
    }
}
