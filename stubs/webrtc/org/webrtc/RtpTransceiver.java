package org.webrtc;

import dev.onvoid.webrtc.RTCRtpTransceiver;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a webrtc-java RTCRtpTransceiver. */
public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RTCRtpTransceiver transceiver) {
        receiver = new RtpReceiver(transceiver.getReceiver());
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return receiver.track() instanceof VideoTrack
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
