package org.webrtc;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/**
 * Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a
 * webrtc-java factory whose audio device is its HeadlessAudioDeviceModule (received sound is pulled
 * and dropped, as no speaker exists). The decoder factory it is given decides which video codecs
 * its peer connections receive. webrtc-java's native code resolves names through the system's
 * resolver, not the JVM's (the internet stand-in's hosts file), so a STUN or TURN server's host name
 * is resolved here before it is handed on.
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
            for (String url : server.urls) ice.urls.add(resolved(url));
            ice.username = server.username;
            ice.password = server.password;
            config.iceServers.add(ice);
        }
        return new PeerConnection(factory, decoderFactory, config, observer);
    }

    /** "stun:host:port..." with the host's address in place of its name; as it was when the name is unknown. */
    static String resolved(String url) {
        Matcher uri = Pattern.compile("(stuns?|turns?):([^:?]+)(.*)").matcher(url);
        try {
            return uri.matches() ? uri.group(1) + ":" + InetAddress.getByName(uri.group(2)).getHostAddress() + uri.group(3) : url;
        } catch (UnknownHostException e) {
            return url;
        }
    }

    public void dispose() {
        factory.dispose();
        audioModule.dispose();
    }
}
