/*
 * Wraps a webrtc-java RTCPeerConnection behind Android's PeerConnection API, turning each
 * webrtc-java observer call, candidate, description and stats report into Android's types. Only
 * answers are made, with no createOffer, so this stub can only take the answering side. Closing
 * happens at most once, guarded by a synchronized flag, and dispose does no more than close.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpCodecCapability;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.MediaType;

/**
 * Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a
 * webrtc-java RTCPeerConnection. Observer and SdpObserver calls come on webrtc-java's signalling
 * thread, as Android's come on WebRTC's. Before an answer, the video transceivers' codec
 * preferences are set to the codecs the factory's decoder factory lists, as the decoder factory
 * sets the answer's codecs in real WebRTC.
 */
public class PeerConnection {
    /** Formats that ride along with the video codecs rather than being decoded. */
    static final Set<String> CODEC_HELPERS = Set.of("rtx", "red", "ulpfec", "flexfec-03");

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.urls = List.of(uri);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private final dev.onvoid.webrtc.PeerConnectionFactory factory;
    private final VideoDecoderFactory decoderFactory;
    private final RTCPeerConnection peer;
    private boolean closed;

    PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory factory, VideoDecoderFactory decoderFactory,
            dev.onvoid.webrtc.RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.decoderFactory = decoderFactory;
        peer = factory.createPeerConnection(config, new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState state) {
                observer.onSignalingChange(SignalingState.valueOf(state.name().replace("PR_", "PR")));
            }
            @Override public void onConnectionChange(RTCPeerConnectionState state) {
                observer.onConnectionChange(PeerConnectionState.valueOf(state.name()));
            }
            @Override public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }
            @Override public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }
            @Override public void onIceGatheringChange(RTCIceGatheringState state) {
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
            }
            @Override public void onIceCandidate(RTCIceCandidate candidate) {
                observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }
            @Override public void onIceCandidatesRemoved(RTCIceCandidate[] removed) {
                IceCandidate[] candidates = new IceCandidate[removed.length];
                for (int i = 0; i < removed.length; i++) {
                    candidates[i] = new IceCandidate(removed[i].sdpMid, removed[i].sdpMLineIndex, removed[i].sdp);
                }
                observer.onIceCandidatesRemoved(candidates);
            }
            @Override public void onDataChannel(RTCDataChannel channel) {
                observer.onDataChannel(new DataChannel(channel));
            }
            @Override public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }
            @Override public void onTrack(RTCRtpTransceiver transceiver) {
                observer.onTrack(new RtpTransceiver(transceiver));
            }
        });
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit channel = new RTCDataChannelInit();
        channel.ordered = init.ordered;
        channel.maxRetransmits = init.maxRetransmits;
        channel.negotiated = init.negotiated;
        channel.id = init.id;
        return new DataChannel(peer.createDataChannel(label, channel));
    }

    /**
     * The constraints are ignored here, unlike Android, which passes them on to the native answer.
     * A failure to set codec preferences is reported through onCreateFailure, with the text "null"
     * when the exception has no message.
     */
    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        try {
            receiveDecodableCodecs();
        } catch (RuntimeException e) {
            observer.onCreateFailure(String.valueOf(e.getMessage()));
            return;
        }
        peer.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription answer) {
                observer.onCreateSuccess(new SessionDescription(
                        SessionDescription.Type.values()[answer.sdpType.ordinal()], answer.sdp));
            }
            @Override public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        peer.setLocalDescription(description(sdp), done(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        peer.setRemoteDescription(description(sdp), done(observer));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        try {
            peer.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        peer.getStats(report -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            for (dev.onvoid.webrtc.RTCStats s : report.getStats().values()) {
                String type = s.getType().name().toLowerCase(Locale.US).replace('_', '-');
                stats.put(s.getId(), new RTCStats(s.getTimestamp(), type, s.getId(), s.getAttributes()));
            }
            callback.onStatsDelivered(new RTCStatsReport(report.getTimestamp(), stats));
        });
    }

    public IceConnectionState iceConnectionState() {
        return IceConnectionState.valueOf(peer.getIceConnectionState().name());
    }

    /** webrtc-java frees its peer connection on close, so it is closed once. */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        peer.close();
    }

    /**
     * Android's dispose also frees the native peer connection and the objects it owns; this stub
     * only closes.
     */
    public void dispose() {
        close();
    }

    /** Sets each video transceiver's codec preferences to what the decoder factory can decode. */
    private void receiveDecodableCodecs() {
        if (decoderFactory == null) return;
        Set<String> decodable = new HashSet<>();
        for (VideoCodecInfo codec : decoderFactory.getSupportedCodecs()) decodable.add(codec.name.toUpperCase(Locale.US));
        List<RTCRtpCodecCapability> codecs = new ArrayList<>();
        for (RTCRtpCodecCapability codec : factory.getRtpReceiverCapabilities(MediaType.VIDEO).getCodecs()) {
            String name = codec.getName();
            if (decodable.contains(name.toUpperCase(Locale.US)) || CODEC_HELPERS.contains(name.toLowerCase(Locale.US))) codecs.add(codec);
        }
        for (RTCRtpTransceiver transceiver : peer.getTransceivers()) {
            if ("video".equals(transceiver.getReceiver().getTrack().getKind())) transceiver.setCodecPreferences(codecs);
        }
    }

    private static RTCSessionDescription description(SessionDescription sdp) {
        return new RTCSessionDescription(RTCSdpType.values()[sdp.type.ordinal()], sdp.description);
    }

    private static SetSessionDescriptionObserver done(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() {
                observer.onSetSuccess();
            }
            @Override public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }
}
