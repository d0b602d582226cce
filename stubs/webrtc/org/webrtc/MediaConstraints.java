package org.webrtc;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java; webrtc-java takes no constraints. */
public class MediaConstraints {
}
