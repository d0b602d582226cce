package org.webrtc;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java; plain: nothing is drawn. */
public class RendererCommon {
    public interface GlDrawer {
    }
}
