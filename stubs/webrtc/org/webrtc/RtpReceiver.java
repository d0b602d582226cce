package org.webrtc;

import dev.onvoid.webrtc.RTCRtpReceiver;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a webrtc-java RTCRtpReceiver. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(RTCRtpReceiver receiver) {
        dev.onvoid.webrtc.media.MediaStreamTrack received = receiver.getTrack();
        track = received instanceof dev.onvoid.webrtc.media.video.VideoTrack
                ? new VideoTrack((dev.onvoid.webrtc.media.video.VideoTrack) received) : new AudioTrack(received);
    }

    public MediaStreamTrack track() {
        return track;
    }
}
