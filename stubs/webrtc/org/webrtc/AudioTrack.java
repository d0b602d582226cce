package org.webrtc;

/**
 * Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a
 * received webrtc-java audio track, played out by the factory's HeadlessAudioDeviceModule.
 */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        super(track);
    }
}
