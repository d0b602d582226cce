package org.webrtc;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a webrtc-java track. */
public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final dev.onvoid.webrtc.media.MediaStreamTrack track;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        this.track = track;
    }

    public String kind() {
        return track.getKind();
    }

    public boolean setEnabled(boolean enable) {
        track.setEnabled(enable);
        return true;
    }
}
