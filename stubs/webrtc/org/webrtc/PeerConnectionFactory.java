package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/**
 * Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a
 * webrtc-java factory whose audio device is its HeadlessAudioDeviceModule (received sound is pulled
 * and dropped, as no speaker exists). The decoder factory it is given decides which video codecs
 * its peer connections receive.
 */
public class PeerConnectionFactory {
    private final HeadlessAudioDeviceModule audioModule = new HeadlessAudioDeviceModule();
    private final dev.onvoid.webrtc.PeerConnectionFactory factory =
            new dev.onvoid.webrtc.PeerConnectionFactory(audioModule);
    private final VideoDecoderFactory decoderFactory;

    PeerConnectionFactory(VideoDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private VideoDecoderFactory decoderFactory;

        private Builder() {
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(decoderFactory);
        }
    }

    /** webrtc-java loads its native library by itself. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        RTCConfiguration config = new RTCConfiguration();
        for (PeerConnection.IceServer server : rtcConfig.iceServers) {
            RTCIceServer ice = new RTCIceServer();
            ice.urls.addAll(server.urls);
            ice.username = server.username;
            ice.password = server.password;
            config.iceServers.add(ice);
        }
        return new PeerConnection(factory, decoderFactory, config, observer);
    }

    public void dispose() {
        factory.dispose();
        audioModule.dispose();
    }
}
