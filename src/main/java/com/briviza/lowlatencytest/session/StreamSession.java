/*
 * Contract for a streaming session: start it with a host and preferences, stop it, attach a video
 * surface, and report state changes and statistics to one listener.
 */
package com.briviza.lowlatencytest.session;

import com.briviza.lowlatencytest.discovery.HostInfo;
import com.briviza.lowlatencytest.settings.StreamPreferences;

public interface StreamSession {
    interface Listener {
        void onStateChanged(ConnectionState state, String detail);
        void onStatistics(StreamStats stats);
    }

    void setListener(Listener listener);
    void attachVideoSurface(VideoSurfaceTarget target);
    void start(HostInfo host, StreamPreferences preferences);
    void stop();
    ConnectionState state();
}
