package stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpSendParameters;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.RTCStatsReport;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.CustomAudioSource;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;

/**
 * Stand-in for the PC host program's WebRTC peer, built directly on webrtc-java: it offers the
 * phone a moving test picture (a bar crossing a grey gradient, 1280x720 at 30 fps until the phone
 * asks for another frame rate, size and bitrate) and a 440 Hz stereo tone at 48 kHz, both
 * send-only, and the negotiated data channels "control" (id 0, ordered, reliable) and "fast" (id 1,
 * unordered, no retransmits). Signalling is left to its caller through the Listener. webrtc-java's
 * HeadlessAudioDeviceModule stands in for the PC's sound card.
 */
public final class PcPeer implements AutoCloseable {
    public interface Listener {
        void description(String type, String sdp);          // the local offer, type "offer"
        void candidate(String mid, int index, String sdp);  // a local ICE candidate for the phone
        void state(String state);                           // ICE connection state name, e.g. "CONNECTED", "FAILED"
        void message(String label, String text);            // a text message received on a data channel
    }

    private static final int RATE = 48000, TONE = 440;
    private final Listener listener;
    private final HeadlessAudioDeviceModule audioModule = new HeadlessAudioDeviceModule();
    private final PeerConnectionFactory factory = new PeerConnectionFactory(audioModule);
    private final RTCPeerConnection peer;
    private final Map<String, RTCDataChannel> channels = new ConcurrentHashMap<>();
    /** One thread feeds both sources: WebRTC takes each source's data from one thread only. */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final CustomVideoSource video = new CustomVideoSource();
    private final CustomAudioSource audio = new CustomAudioSource();
    private final byte[] sound = new byte[RATE / 100 * 4];
    private long frames, samples;
    private volatile int height = 720, fps = 30;
    private RTCRtpSender pictures;
    private ScheduledFuture<?> clockTick;

    /** iceServers: each {uri, user, pass}, user and pass null for STUN; empty: host candidates only. */
    public PcPeer(List<String[]> iceServers, Listener listener) throws Exception {
        this.listener = listener;
        // The headless module's capture would feed the sound stream silence beside the tone, from a second
        // thread, which WebRTC forbids: its captured silence goes to a sink that drops it instead.
        audioModule.setAudioSink((samples, count, bytesPerSample, channels, rate, delay, drift) -> { });
        RTCConfiguration config = new RTCConfiguration();
        for (String[] server : iceServers) {
            RTCIceServer ice = new RTCIceServer();
            ice.urls.add(server[0]);
            ice.username = server[1];
            ice.password = server[2];
            config.iceServers.add(ice);
        }
        peer = factory.createPeerConnection(config, new PeerConnectionObserver() {
            @Override public void onIceCandidate(RTCIceCandidate c) { listener.candidate(c.sdpMid, c.sdpMLineIndex, c.sdp); }
            @Override public void onIceConnectionChange(RTCIceConnectionState state) { listener.state(state.name()); }
        });
    }

    /** Makes the data channels "control" (negotiated, id 0, ordered, reliable) and "fast" (negotiated,
     *  id 1, unordered, maxRetransmits 0), a video track with a moving test picture and an audio track
     *  with a tone (both sent only), then creates the offer and hands it to description(). */
    public void offer() {
        channel("control", 0, true, -1);
        channel("fast", 1, false, 0);
        RTCRtpTransceiverInit init = new RTCRtpTransceiverInit();
        init.direction = RTCRtpTransceiverDirection.SEND_ONLY;
        init.streamIds.add("pc");
        pictures = peer.addTransceiver(factory.createVideoTrack("picture", video), init).getSender();
        peer.addTransceiver(factory.createAudioTrack("sound", audio), init);
        clockTick = clock.scheduleAtFixedRate(this::picture, 0, 1_000_000 / fps, TimeUnit.MICROSECONDS);
        clock.scheduleAtFixedRate(this::tone, 0, 10, TimeUnit.MILLISECONDS);
        peer.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription offer) {
                peer.setLocalDescription(offer, done(() -> listener.description("offer", offer.sdp)));
            }
            @Override public void onFailure(String error) { System.err.println("PcPeer offer: " + error); }
        });
    }

    public void answer(String sdp) {
        peer.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, sdp), done(() -> { }));
    }

    public void candidate(String mid, int index, String sdp) {
        peer.addIceCandidate(new RTCIceCandidate(mid, index, sdp));
    }

    public boolean send(String label, String text) {
        RTCDataChannel channel = channels.get(label);
        if (channel == null || channel.getState() != RTCDataChannelState.OPEN) return false;
        try {
            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Follows the phone's quality request: the test picture's frame rate and size (720: 1280x720, else
     * 1920x1080) and at most its bitrate, all of it at level high, 60% at medium, 35% at low. Says what it does.
     */
    public synchronized String quality(String level, int fps, int height, long kbps) {
        this.height = height == 720 ? 720 : 1080;
        if (fps != this.fps) {
            this.fps = fps;
            clockTick.cancel(false);
            clockTick = clock.scheduleAtFixedRate(this::picture, 0, 1_000_000 / fps, TimeUnit.MICROSECONDS);
        }
        long bps = kbps * ("high".equals(level) ? 1000 : "medium".equals(level) ? 600 : 350);
        RTCRtpSendParameters parameters = pictures.getParameters();
        for (RTCRtpEncodingParameters encoding : parameters.encodings) encoding.maxBitrate = bps > 0 ? (int) bps : null;
        pictures.setParameters(parameters);
        return "sending " + this.height * 16 / 9 + "x" + this.height + " at " + fps + " fps" + (bps > 0 ? ", at most " + bps / 1000 + " kbps" : "");
    }

    /** A keyframe now: the picture's encoding stops and starts again, which starts with a keyframe. */
    public synchronized void keyframe() {
        for (boolean active : new boolean[]{false, true}) {
            RTCRtpSendParameters parameters = pictures.getParameters();
            for (RTCRtpEncodingParameters encoding : parameters.encodings) encoding.active = active;
            pictures.setParameters(parameters);
        }
    }

    /** The payload types of the offer's resent packets (RTX). */
    public List<String> resendTypes() {
        List<String> types = new ArrayList<>();
        Matcher rtx = Pattern.compile("a=rtpmap:(\\d+) rtx/").matcher(peer.getLocalDescription().sdp);
        while (rtx.find()) types.add(rtx.group(1));
        return types;
    }

    /** The local UDP ports of the candidate pairs that work, any of which the stream may use. */
    public List<String> ports() throws Exception {
        CompletableFuture<RTCStatsReport> report = new CompletableFuture<>();
        peer.getStats(report::complete);
        Map<String, RTCStats> stats = report.get(2, TimeUnit.SECONDS).getStats();
        List<String> ports = new ArrayList<>();
        for (RTCStats pair : stats.values()) {
            Map<String, Object> a = pair.getAttributes();
            RTCStats local = stats.get(String.valueOf(a.get("localCandidateId")));
            if ("succeeded".equals(a.get("state")) && local != null) ports.add(String.valueOf(local.getAttributes().get("port")));
        }
        return ports;
    }

    public void close() {
        clock.shutdownNow();
        try {
            clock.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (RTCDataChannel channel : channels.values()) {
            channel.unregisterObserver();
            channel.close();
            channel.dispose();
        }
        peer.close();
        video.dispose();
        audio.dispose();
        factory.dispose();
        audioModule.dispose();
    }

    private static SetSessionDescriptionObserver done(Runnable then) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { then.run(); }
            @Override public void onFailure(String error) { System.err.println("PcPeer: " + error); }
        };
    }

    private void channel(String label, int id, boolean ordered, int maxRetransmits) {
        RTCDataChannelInit init = new RTCDataChannelInit();
        init.negotiated = true;
        init.id = id;
        init.ordered = ordered;
        init.maxRetransmits = maxRetransmits;
        RTCDataChannel channel = peer.createDataChannel(label, init);
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previous) { }
            @Override public void onStateChange() { }
            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                if (buffer.binary) return;
                byte[] text = new byte[buffer.data.remaining()];
                buffer.data.get(text);
                listener.message(label, new String(text, StandardCharsets.UTF_8));
            }
        });
        channels.put(label, channel);
    }

    /** The next picture: a white bar, an eighth of the width, crossing a left-to-right grey gradient in two seconds. */
    private void picture() {
        int h = height, w = h * 16 / 9, f = fps;
        int bar = (int) (frames++ % (2 * f) * w / (2 * f));
        byte[] row = new byte[w], chroma = new byte[w / 2];
        for (int x = 0; x < w; x++) row[x] = (byte) (x >= bar && x < bar + w / 8 ? 235 : 16 + 219 * x / w);
        NativeI420Buffer buffer = NativeI420Buffer.allocate(w, h);
        ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
        for (int line = 0; line < h; line++) y.put(line * buffer.getStrideY(), row);
        Arrays.fill(chroma, (byte) 128);
        for (int line = 0; line < h / 2; line++) {
            u.put(line * buffer.getStrideU(), chroma);
            v.put(line * buffer.getStrideV(), chroma);
        }
        VideoFrame frame = new VideoFrame(buffer, System.nanoTime());
        video.pushFrame(frame);
        frame.release();
    }

    /** The next 10 ms of the tone, 16-bit little-endian, the same on both channels. */
    private void tone() {
        for (int i = 0; i < sound.length; i += 4) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * TONE * samples++ / RATE));
            sound[i] = sound[i + 2] = (byte) s;
            sound[i + 1] = sound[i + 3] = (byte) (s >> 8);
        }
        audio.pushAudio(sound, 16, RATE, 2, RATE / 100);
    }
}
