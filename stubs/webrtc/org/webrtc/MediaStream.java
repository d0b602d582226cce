package org.webrtc;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java; with Unified Plan no stream is handed out. */
public class MediaStream {
    MediaStream() {
    }
}
