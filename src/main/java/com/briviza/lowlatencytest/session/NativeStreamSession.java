package com.briviza.lowlatencytest.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.briviza.lowlatencytest.decoder.Codecs;
import com.briviza.lowlatencytest.discovery.HostInfo;
import com.briviza.lowlatencytest.discovery.RemotePairing;
import com.briviza.lowlatencytest.input.ControlMessages;
import com.briviza.lowlatencytest.input.TapClickController;
import com.briviza.lowlatencytest.secure.AndroidDevice;
import com.briviza.lowlatencytest.secure.SecureClient;
import com.briviza.lowlatencytest.settings.StreamPreferences;
import com.briviza.lowlatencytest.transfer.Json;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * The streaming engine: signs in to the PC, takes its WebRTC offer and shows the picture on the
 * surface it is given. All its work runs on one thread of its own; the Listener hears on the main
 * thread.
 *
 * <p>Signalling is one WebSocket to the PC, with small JSON text messages, each with a "type":
 * <pre>
 * ws://address:port/ws         a PC found on the home network, a typed address or a connect code
 * wss://address:port/ws/key    the paired PC (RemotePairing.signallingUri): the phone shows its
 *                              certificate and pins the PC's (SecureClient.socketContext)
 * wss://name:port/ws/key       a PC paired with a v2 code, through its host names in hostsToTry order,
 *                              from home or away: its certificate is checked as a host name's
 *                              (SecureClient.namedContext); ICE also uses the code's STUN server
 *
 * phone  {"type":"hello","password":P}      signs in with the password the user typed
 *        {"type":"hello","session":S}       signs in again within the same session, without it
 * PC     {"type":"welcome","session":S}
 *        {"type":"denied","reason":R,"seconds":N}
 *            R: wrong (N &gt; 0: wait N s before the next try) | wait (too many tries: N s) |
 *               blocked | no-password | changed (S is no longer valid: the password changed) |
 *               internet-off (the owner turned access through the internet off)
 * PC     {"type":"started"}                   its stream engine runs
 * PC     {"type":"offer","sdp":O}
 * phone  {"type":"answer","sdp":A}
 * both   {"type":"candidate","mid":M,"index":I,"candidate":C}
 * both   {"type":"bye","reason":R}            the stream ends; from the PC, R "stopped": Stop was pressed
 * </pre>
 * The offer brings the picture, Opus sound and two negotiated data channels, "control" (id 0,
 * ordered, reliable) and "fast" (id 1, unordered, no retransmits); the phone only receives media.
 *
 * <p>On "control" the phone asks for a picture (VideoQuality.message: level, fps, height, bitrate,
 * home, fec), a keyframe (keyframeMessage) and takes a freeze report (viewerLogMessage); on "fast"
 * it sends a ping ({@link #pingMessage}) each second. The PC acks each request with
 * {"id":N,"error":null}, and tells the screen {"program":"front|away|min"}, {"screen":"lost|ok"}
 * and {"rights":{"mouse":true,"keyboard":true,"controller":false,"files":true}}.
 */
public final class NativeStreamSession implements StreamSession {
    private static final String TAG = "BriviZaSession";
    /** The PC's signalling port for a typed address without one. */
    public static final int PORT = 47900;
    static final int CONNECT_MS = 5000;
    /** Longest wait for each connection step before it counts as failed. */
    static final long STEP_MS = 15_000;
    static final long FINAL_STATS_MS = 1000;
    private static boolean initialized;

    private final Context app;
    private final ConnectivityManager connectivity;
    private final Handler worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConnectRetry retry = new ConnectRetry();
    private final StartQueue queue = new StartQueue();
    private final AtomicLong frames = new AtomicLong();

    private Listener listener;
    private VideoSurfaceTarget target;
    private volatile Surface surface;
    private SecureClient.Pairing pairing;
    private String password;
    /** What the PC's welcome named; a reconnect within the session signs in with it. */
    private String token;
    private SecureClient.Keys keys;
    private HostInfo host;
    /** The host name that last answered; the next connection tries it first. */
    private String lastHost;
    private volatile ConnectionState state = ConnectionState.IDLE;
    /** Every start, retry and stop moves it on, so late callbacks of an older one are dropped. */
    private int generation;
    private ConnectTimeline timeline;
    private volatile Link link;
    private Runnable watch;
    private long playingSince;
    private volatile int width;
    private volatile int height;
    private volatile int rotation;

    public NativeStreamSession(Context context) {
        app = context.getApplicationContext();
        connectivity = app.getSystemService(ConnectivityManager.class);
        HandlerThread thread = new HandlerThread("stream-session");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /**
     * What the next start signs in with: the password the user typed, and the pairing when the
     * host is the paired PC (null for a PC found on the home network or typed).
     */
    public void signIn(SecureClient.Pairing pairing, String password) {
        worker.post(() -> {
            this.pairing = pairing;
            this.password = password;
        });
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void attachVideoSurface(VideoSurfaceTarget target) {
        if (this.target != null) this.target.setListener(null);
        this.target = target;
        if (target != null) target.setListener((s, w, h) -> worker.post(() -> surface(s)));
    }

    @Override
    public void start(HostInfo host, StreamPreferences preferences) {
        worker.post(() -> {
            this.host = host;
            this.preferences = preferences;
            token = null;
            retry.reset();
            timeline = new ConnectTimeline(now());
            if (queue.request(now())) connect(false);
            else afterClose();
        });
    }

    @Override
    public void stop() {
        worker.post(() -> {
            generation++;
            worker.removeCallbacks(watch);
            Link closing = link;
            link = null;
            if (closing == null) return;
            tell(ConnectionState.DISCONNECTED, "You ended the stream.", false);
            closing.send("bye", null);
            int ticket = queue.beginClosing();
            FinalStatsCompletion done = new FinalStatsCompletion(System.nanoTime());
            Runnable finish = () -> {
                closing.close();
                queue.closed(ticket);
                Log.i(TAG, "closed: final statistics " + done.outcome());
            };
            if (closing.peer == null) {
                done.complete(FinalStatsCompletion.Outcome.NO_PEER, System.nanoTime());
                finish.run();
                return;
            }
            worker.postDelayed(() -> {
                if (done.complete(FinalStatsCompletion.Outcome.TIMEOUT, System.nanoTime())) finish.run();
            }, FINAL_STATS_MS);
            try {
                closing.peer.getStats(report -> worker.post(() -> {
                    if (!done.complete(FinalStatsCompletion.Outcome.CALLBACK, System.nanoTime())) return;
                    statistics(report);
                    finish.run();
                }));
            } catch (RuntimeException e) {
                if (done.complete(FinalStatsCompletion.Outcome.REQUEST_FAILED, System.nanoTime())) finish.run();
            }
        });
        attachVideoSurface(null);
    }

    @Override
    public ConnectionState state() {
        return state;
    }

    /** The data channels, for the input controllers. */
    public TapClickController.Transport transport() {
        return transport;
    }

    /** A start that came while the last stream was still closing waits for the close to end. */
    private void afterClose() {
        if (queue.due(now())) connect(false);
        else if (queue.pending()) worker.postDelayed(this::afterClose, 100);
    }

    /**
     * One connection: signalling to the PC at the host's address, on the Wi-Fi that holds it; to a PC
     * paired with a v2 code, through its host names on the phone's network to the internet.
     */
    private void connect(boolean again) {
        int gen = ++generation;
        boolean internet = throughInternet();
        tell(ConnectionState.CONNECTING, internet && !again ? "Connecting to your PC through the internet" : null, again);
        Network network = internet ? connectivity.getActiveNetwork() : wifi(host.address);
        if (pairing != null && !internet && network == null) {
            failed(gen, ConnectRetry.FINAL, "Cannot reach your PC. This phone only knows your home network. "
                    + "To connect from outside, pair it again at home.");
            return;
        }
        frames.set(0);
        try {
            link = new Link();
        } catch (RuntimeException e) {
            Log.e(TAG, "WebRTC did not start", e);
            failed(gen, ConnectRetry.FINAL, "Your PC's streaming engine did not answer.");
            return;
        }
        List<String> hosts = internet ? pairing.code.hostsToTry(lastHost) : Collections.singletonList(host.address);
        // A reconnect within the session signs in with the PC's session, not the password.
        String secret = token != null ? token : password;
        attempt(gen, hosts.get(0), network != null && !internet, hosts, 0, link.signal, network,
                pairing == null ? null : pairing.code, host.port, secret);
    }

    /** One signalling attempt on one host of the list; its failure moves on to the next host. */
    private void attempt(int gen, String address, boolean home, List<String> hosts, int index,
                         WebSocketClient[] slot, Network network, RemotePairing code, int port, String secret) {
        Consumer<String> failed = new NativeStreamSession$$ExternalSyntheticLambda9(this, gen, address, home,
                hosts, index, slot, network, code, port, secret);
        try {
            URI uri = URI.create(code != null ? code.signallingUri(address) : "ws://" + address + ":" + port + "/ws");
            Socket socket;
            if (code != null) {
                if (keys == null) keys = AndroidDevice.load();
                socket = (code.pinned() ? SecureClient.socketContext(keys, pairing.pin) : SecureClient.namedContext(keys))
                        .getSocketFactory().createSocket();
            } else {
                socket = new Socket();
            }
            if (network != null) network.bindSocket(socket);
            Signal signal = new Signal(uri, gen, home, network, address, secret, failed);
            signal.setSocket(socket);
            slot[0] = signal;
            signal.connect();
        } catch (Exception e) {
            Log.w(TAG, "signalling to " + address + " did not start", e);
            failed.accept("Cannot reach your PC.");
        }
    }

    static void $r8$lambda$yjnGKjdM4TjpQXN2zO1TiL3HwTU(NativeStreamSession session, int gen, String address,
            boolean home, List hosts, int index, WebSocketClient[] slot, Network network, RemotePairing code,
            int port, String secret, String failure) {
        session.worker.post(() -> {
            if (gen != session.generation) return;
            Log.i(TAG, "no signalling at " + address + ": " + failure);
            if (index + 1 < hosts.size()) {
                session.attempt(gen, (String) hosts.get(index + 1), home, hosts, index + 1, slot, network, code,
                        port, secret);
            } else {
                session.failed(gen, ConnectRetry.UNREACHABLE, failure);
            }
        });
    }

    /** A PC paired with a v2 code is reached through its host names, at home and away. */
    private boolean throughInternet() {
        return pairing != null && pairing.code.version == 2;
    }

    /** The Wi-Fi network that holds the PC's address (SecureClient.lanRoute tells), or null. */
    private Network wifi(String address) {
        SecureClient.LanRoute route = SecureClient.lanRoute;
        if (connectivity == null || route == null || !route.onThisWifi(address)) return null;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return network;
        }
        return null;
    }

    /** A message from the PC. */
    private void received(int gen, Signal signal, Map<String, Object> message) {
        if (gen != generation) return;
        Object type = message.get("type");
        if ("welcome".equals(type)) {
            timeline.signedIn(now(), signal.secret != null && signal.secret.equals(token));
            token = (String) message.get("session");
            password = null;
            tell(ConnectionState.NEGOTIATING, "Signed in", false);
        } else if ("denied".equals(type)) {
            failed(gen, ConnectRetry.FINAL, denied((String) message.get("reason"), message.get("seconds")));
        } else if ("started".equals(type)) {
            timeline.started(now());
            expect(gen, "Your PC did not start the stream in time.");
        } else if ("offer".equals(type)) {
            timeline.offer(now());
            offer(gen, signal, (String) message.get("sdp"));
        } else if ("candidate".equals(type) && link.peer != null) {
            String candidate = (String) message.get("candidate");
            if (signal.lan == null || LanAddressPolicy.allowedCandidate(candidate,
                    signal.lan.getAddress().getHostAddress(), signal.lan.getPrefixLength())) {
                link.peer.addIceCandidate(new IceCandidate((String) message.get("mid"),
                        ((Number) message.get("index")).intValue(), candidate));
            }
        } else if ("bye".equals(type)) {
            failed(gen, ConnectRetry.FINAL, "stopped".equals(message.get("reason"))
                    ? "Your PC stopped sharing: Stop was pressed in Sila Host." : "The PC stopped the stream.");
        }
    }

    /** What a refused sign-in tells the user. */
    static String denied(String reason, Object seconds) {
        long wait = seconds instanceof Number ? ((Number) seconds).longValue() : 0;
        if ("wrong".equals(reason)) {
            return wait > 0 ? "Wrong password. Wait " + wait + " seconds before trying again." : "Wrong password.";
        }
        if ("wait".equals(reason)) return "Too many wrong tries. Wait " + wait + " seconds.";
        if ("blocked".equals(reason)) {
            return "Too many wrong passwords. This phone is blocked. Unblock it on the PC: Sila Host, Security.";
        }
        if ("no-password".equals(reason)) return "The PC owner has not set a password yet.";
        if ("changed".equals(reason)) return "The password was changed. Sign in again.";
        if ("internet-off".equals(reason)) return "The PC owner has turned internet access off.";
        return "Cannot reach your PC.";
    }

    /** The PC's offer: checked, its sound kept apart from the picture, answered with stereo sound. */
    private void offer(int gen, Signal signal, String sdp) {
        String problem = AudioSdp.checkOffer(sdp);
        if (problem != null) {
            failed(gen, ConnectRetry.FINAL, problem);
            return;
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        RemotePairing code = pairing == null ? null : pairing.code;
        if (code != null) servers.add(PeerConnection.IceServer.builder(code.stunUri()).createIceServer());
        if (code != null && code.hasTurn()) {
            for (String uri : new String[]{code.turnUdpUri(), code.turnTcpUri()}) {
                servers.add(PeerConnection.IceServer.builder(uri).setUsername(code.turnUser)
                        .setPassword(code.turnPass).createIceServer());
            }
        }
        Link current = link;
        current.open(gen, servers, signal);
        expect(gen, "No network path to your PC's stream.");
        PeerConnection peer = current.peer;
        peer.setRemoteDescription(new Sdp(gen, null, () -> peer.createAnswer(new Sdp(gen, answer -> {
            SessionDescription stereo = new SessionDescription(answer.type, AudioSdp.answerWithStereo(answer.description));
            peer.setLocalDescription(new Sdp(gen, null, () -> current.send("answer", stereo.description)), stereo);
        }, null), new MediaConstraints())), new SessionDescription(SessionDescription.Type.OFFER,
                AudioSdp.offerWithoutLipSync(sdp)));
        tick(gen);
    }

    private void ice(int gen, PeerConnection.IceConnectionState ice) {
        if (gen != generation || link == null) return;
        link.ice = ice.name();
        if (ice == PeerConnection.IceConnectionState.CONNECTED || ice == PeerConnection.IceConnectionState.COMPLETED) {
            timeline.ice(now());
            if (state != ConnectionState.STREAMING) {
                tell(ConnectionState.NEGOTIATING, "ICE connected", false);
                expect(gen, "The picture did not start.");
            }
        } else if (ice == PeerConnection.IceConnectionState.FAILED) {
            failed(gen, ConnectRetry.TRANSIENT, "No network path to your PC's stream.");
        }
    }

    /** Statistics once a second; the stream counts as on once picture and sound both advance. */
    private void tick(int gen) {
        if (gen != generation || link == null || link.peer == null) return;
        link.peer.getStats(report -> worker.post(() -> {
            if (gen == generation) statistics(report);
        }));
        worker.postDelayed(() -> tick(gen), 1000);
    }

    private void statistics(RTCStatsReport report) {
        StreamStats.Builder stats = new StreamStats.Builder();
        Map<String, RTCStats> all = report.getStatsMap();
        Link current = link;
        long audio = 0;
        Map<String, Object> video = null;
        Map<String, Object> interval = null;
        for (RTCStats item : all.values()) {
            Map<String, Object> m = item.getMembers();
            if ("inbound-rtp".equals(item.getType()) && "audio".equals(m.get("kind"))) {
                Long packets = ReceiverMeasurements.count(m, "packetsReceived");
                audio = packets == null ? 0 : packets;
            } else if ("inbound-rtp".equals(item.getType()) && "video".equals(m.get("kind"))) {
                video = m;
                stats.fps = ReceiverMeasurements.number(m, "framesPerSecond");
                stats.decodedFrames = ReceiverMeasurements.count(m, "framesDecoded");
                stats.droppedFrames = ReceiverMeasurements.count(m, "framesDropped");
                stats.freezes = ReceiverMeasurements.count(m, "freezeCount");
                Double jitter = ReceiverMeasurements.number(m, "jitter");
                stats.jitterMs = jitter == null ? null : jitter * 1000;
                stats.packetLossPercent = ReceiverMeasurements.lossPercent(m);
                stats.decoderName = (String) m.get("decoderImplementation");
                RTCStats codec = all.get(String.valueOf(m.get("codecId")));
                Object mime = codec == null ? null : codec.getMembers().get("mimeType");
                stats.selectedCodec = mime == null ? null : mime.toString().replaceFirst("^video/", "");
                if (current != null) {
                    stats.bitrateBitsPerSecond = current.measurements.bitrate(item.getId(), m, report.getTimestampUs() / 1e6);
                    interval = current.intervals.sample(item.getId(), m, System.nanoTime());
                    stats.jitterBufferMs = (Double) interval.get("jitterBufferMeanMs");
                    stats.decodeLatencyMs = (Double) interval.get("decodeMeanMs");
                }
            } else if ("candidate-pair".equals(item.getType()) && Boolean.TRUE.equals(m.get("nominated"))
                    && "succeeded".equals(m.get("state"))) {
                Double rtt = ReceiverMeasurements.number(m, "currentRoundTripTime");
                stats.rttMs = rtt == null ? null : rtt * 1000;
                RTCStats remote = all.get(String.valueOf(m.get("remoteCandidateId")));
                Map<String, Object> r = remote == null ? null : remote.getMembers();
                stats.connectionRoute = r == null ? null
                        : r.get("candidateType") + " " + r.get("address") + ":" + r.get("port") + " " + r.get("protocol");
            }
        }
        long shown = frames.get();
        stats.renderedFrames = shown;
        stats.width = shown > 0 ? width : null;
        stats.height = shown > 0 ? height : null;
        Map<String, Object> cadence = current == null ? null : current.cadence.sample(System.nanoTime());
        if (cadence != null) {
            stats.renderSubmissionFps = (Double) cadence.get("fps");
            stats.maxRenderGapMs = (Double) cadence.get("maxGapMs");
        }
        stats.iceState = current == null ? null : current.ice;
        stats.peerState = current == null ? null : current.peerState;
        boolean playing = state == ConnectionState.STREAMING;
        stats.sessionDurationSeconds = playing ? (now() - playingSince) / 1000.0 : null;
        StreamStats snapshot = stats.build();
        Listener l = listener;
        if (l != null) main.post(() -> l.onStatistics(snapshot));
        if (playing && current != null && video != null) second(current, snapshot, video, interval, cadence);
        if (!playing && current != null && ReceiverProgress.streaming(current.ice, current.video != null, shown, audio)) {
            worker.removeCallbacks(watch);
            playingSince = now();
            connected = timeline.line();
            Log.i(TAG, "streaming: " + connected);
            tell(ConnectionState.STREAMING, (throughInternet() ? "Connected through the internet: " : "Connected: ")
                    + host.displayName, false);
            play(current);
        }
    }

    /** The next step must come within STEP_MS, or the connection counts as failed with this text. */
    private void expect(int gen, String failure) {
        worker.removeCallbacks(watch);
        watch = () -> failed(gen, ConnectRetry.TRANSIENT, failure);
        worker.postDelayed(watch, STEP_MS);
    }

    /** Ends this connection; ConnectRetry decides whether another one follows. */
    private void failed(int gen, int errorClass, String why) {
        if (gen != generation) return;
        long played = state == ConnectionState.STREAMING ? now() - playingSince : 0;
        int next = ++generation;
        worker.removeCallbacks(watch);
        if (link != null) link.close();
        link = null;
        long wait = retry.next(errorClass, played);
        Log.i(TAG, "connection ended (" + why + "), retry in " + wait + " ms");
        if (wait < 0) {
            tell(ConnectionState.ERROR, why, false);
            return;
        }
        tell(ConnectionState.RECONNECTING, why, true);
        worker.postDelayed(() -> {
            if (next == generation) connect(true);
        }, wait);
    }

    private void tell(ConnectionState next, String detail, boolean again) {
        state = next;
        // Connecting has one text of its own, or the one it is given.
        String words = next == ConnectionState.CONNECTING && detail != null ? detail : ConnectRetry.step(next, detail, again);
        Listener l = listener;
        if (l != null) main.post(() -> l.onStateChanged(next, words));
    }

    private void surface(Surface next) {
        if (next == surface) return;
        Link current = link;
        if (current != null && surface != null) current.renderer.releaseEglSurface(() -> {});
        surface = next;
        if (current != null && next != null) current.renderer.createEglSurface(next);
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * The decoders: LowLatencyHevcDecoder for H.265 on a verified level-5 decoder (drawing on the screen itself
     * when given one), WebRTC's for the rest.
     */
    private static VideoDecoderFactory decoders(EglBase.Context egl, LowLatencyHevcDecoder.Screen screen) {
        VideoDecoderFactory webrtc = new DefaultVideoDecoderFactory(egl);
        List<HevcDecoderChoice.Candidate> candidates = new ArrayList<>();
        Map<String, MediaCodecInfo> infos = new LinkedHashMap<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String type : info.getSupportedTypes()) {
                if (!MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(type)) continue;
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
                candidates.add(new HevcDecoderChoice.Candidate(info.getName(), info.isEncoder(),
                        Boolean.TRUE.equals(Codecs.hardware(info)), Boolean.TRUE.equals(Codecs.softwareOnly(info)),
                        caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback),
                        video != null && video.isSizeSupported(1920, 1080)));
                infos.put(info.getName(), info);
            }
        }
        String hevc = HevcDecoderChoice.pick(candidates);
        boolean level5 = false;
        if (hevc != null) {
            for (MediaCodecInfo.CodecProfileLevel level
                    : infos.get(hevc).getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC).profileLevels) {
                level5 |= level.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
                        && level.level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5;
            }
        }
        VideoDecoderFactory phone = new VideoDecoderFactory() {
            @Override
            public VideoCodecInfo[] getSupportedCodecs() {
                List<VideoCodecInfo> codecs = new ArrayList<>();
                boolean h265 = false;
                for (VideoCodecInfo codec : webrtc.getSupportedCodecs()) {
                    if (!ReceiverCodecPolicy.allowed(codec.name)) continue;
                    codecs.add(codec);
                    h265 |= "H265".equalsIgnoreCase(codec.name);
                }
                if (hevc != null && !h265) {
                    codecs.add(new VideoCodecInfo("H265", new LinkedHashMap<>(), new ArrayList<>()));
                }
                return codecs.toArray(new VideoCodecInfo[0]);
            }

            @Override
            public VideoDecoder createDecoder(VideoCodecInfo codec) {
                return hevc != null && "H265".equalsIgnoreCase(codec.name)
                        ? new LowLatencyHevcDecoder(hevc, egl, screen) : webrtc.createDecoder(codec);
            }
        };
        return new HevcLevel5DecoderFactory(phone, level5);
    }

    /** What the input controllers send on: the "control" channel, and "fast" for moves. */
    private final TapClickController.Transport transport = new TapClickController.Transport() {
        @Override
        public boolean open() {
            Link current = link;
            return current != null && current.open(current.control);
        }

        @Override
        public boolean send(String json) {
            Link current = link;
            return open() && current.control.send(buffer(json));
        }

        @Override
        public boolean sendFast(String json) {
            Link current = link;
            return fastReady() && current.fast.send(buffer(json));
        }

        @Override
        public long bufferedBytes() {
            Link current = link;
            return current == null || current.control == null ? 0L : current.control.bufferedAmount();
        }

        @Override
        public boolean fastReady() {
            Link current = link;
            return current != null && current.open(current.fast);
        }

        @Override
        public int frameWidth() {
            return width;
        }

        @Override
        public int frameHeight() {
            return height;
        }

        @Override
        public int frameRotation() {
            return rotation;
        }

        @Override
        public void log(String channel, Map<String, Object> fields) {
            Log.d(TAG, channel + " " + fields);
        }
    };

    private static DataChannel.Buffer buffer(String text) {
        return new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false);
    }

    private final VideoSink sink = this::frame;

    /** Counts each frame, hands it to the renderer, and keeps its times for the cadence and freeze report. */
    private void frame(VideoFrame frame) {
        width = frame.getRotatedWidth();
        height = frame.getRotatedHeight();
        rotation = frame.getRotation();
        if (frames.getAndIncrement() == 0) worker.post(() -> {
            if (timeline != null) timeline.picture(now());
        });
        Link current = link;
        if (current == null) return;
        long in = System.nanoTime();
        int slot = current.shown.arrived(in, frame.getTimestampNs(), 0, false);
        current.renderer.onFrame(frame);
        current.shown.shown(slot, System.nanoTime());
        current.cadence.observe(in, frame.getTimestampNs(), width, height, null);
    }

    /** One connection's parts: its signalling, the renderer, and the WebRTC peer once the offer came. */
    private final class Link {
        final WebSocketClient[] signal = new WebSocketClient[1];
        final EglBase egl = EglBase.create();
        final EglRenderer renderer = new EglRenderer("stream");
        final PeerConnectionFactory factory;
        PeerConnection peer;
        DataChannel control;
        DataChannel fast;
        VideoTrack video;
        AudioTrack sound;
        String ice;
        String peerState;
        /** The signalling that brought the offer: at home or not, and the PC's address there. */
        Signal from;
        // Its measurements, and once it plays the controllers that adapt the picture to the network.
        final ReceiverMeasurements measurements = new ReceiverMeasurements();
        final ReceiverIntervals intervals = new ReceiverIntervals();
        final FrameCadence cadence = new FrameCadence();
        final FrameTimeline shown = new FrameTimeline();
        final AudioOnsets onsets = new AudioOnsets();
        final Map<Long, Long> pings = new LinkedHashMap<>();
        final List<String> rows = new ArrayList<>();
        HomeBitrate homeBitrate;
        BitrateControl internet;
        RepairControl repair;
        StallWatch stall;
        KeepAwakeTrial trial;
        HealthRow health;
        ReceiverTelemetry telemetry;
        /** The latest fast ping's round trip, ms, or null. */
        Double controlsMs;
        InetAddress pc;

        Link() {
            if (!initialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app)
                        .createInitializationOptions());
                initialized = true;
            }
            renderer.init(egl.getEglBaseContext(), EglBase.CONFIG_PLAIN, new GlRectDrawer());
            if (surface != null) renderer.createEglSurface(surface);
            factory = PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(decoders(egl.getEglBaseContext(), direct ? screen : null))
                    .createPeerConnectionFactory();
        }

        void open(int gen, List<PeerConnection.IceServer> servers, Signal from) {
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            this.from = from;
            peer = factory.createPeerConnection(config, new Observer(gen, from));
            control = channel(ControlMessages.CHANNEL_LABEL, 0, true, -1);
            fast = channel("fast", 1, false, 0);
        }

        private DataChannel channel(String label, int id, boolean ordered, int maxRetransmits) {
            DataChannel.Init init = new DataChannel.Init();
            init.negotiated = true;
            init.id = id;
            init.ordered = ordered;
            init.maxRetransmits = maxRetransmits;
            DataChannel channel = peer.createDataChannel(label, init);
            channel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previous) {}

                @Override
                public void onStateChange() {}

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    byte[] bytes = new byte[buffer.data.remaining()];
                    buffer.data.get(bytes);
                    Log.d(TAG, label + " from the PC: " + new String(bytes, StandardCharsets.UTF_8));
                    fromPc(new String(bytes, StandardCharsets.UTF_8));
                }
            });
            return channel;
        }

        boolean open(DataChannel channel) {
            return channel != null && channel.state() == DataChannel.State.OPEN;
        }

        void send(String type, String sdp) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("type", type);
            if (sdp != null) message.put("sdp", sdp);
            send(message);
        }

        void send(Map<String, Object> message) {
            WebSocketClient ws = signal[0];
            if (ws != null && ws.isOpen()) ws.send(Json.write(message));
        }

        void close() {
            WebSocketClient ws = signal[0];
            if (ws != null) ws.close();
            keepAwake.stop();
            if (telemetry != null) telemetry.close();
            if (video != null) video.removeSink(sink);
            if (sound != null) sound.removeSink(audioSink);
            for (DataChannel channel : new DataChannel[]{control, fast}) {
                if (channel == null) continue;
                channel.unregisterObserver();
                channel.close();
                channel.dispose();
            }
            if (peer != null) {
                peer.close();
                peer.dispose();
            }
            factory.dispose();
            renderer.release();
            egl.release();
        }
    }

    /** The WebRTC peer's events, moved to the session's thread. */
    private final class Observer implements PeerConnection.Observer {
        private final int gen;
        private final Signal signal;

        Observer(int gen, Signal signal) {
            this.gen = gen;
            this.signal = signal;
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState ice) {
            worker.post(() -> ice(gen, ice));
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            worker.post(() -> {
                if (gen != generation) return;
                if (signal.lan != null && !LanAddressPolicy.allowedCandidate(candidate.sdp, host.address,
                        signal.lan.getPrefixLength())) return;
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("type", "candidate");
                message.put("mid", candidate.sdpMid);
                message.put("index", (long) candidate.sdpMLineIndex);
                message.put("candidate", candidate.sdp);
                link.send(message);
            });
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            worker.post(() -> {
                if (gen != generation) return;
                if (track instanceof VideoTrack) {
                    link.video = (VideoTrack) track;
                    link.video.addSink(sink);
                } else if (track instanceof AudioTrack) {
                    link.sound = (AudioTrack) track;
                    link.sound.setEnabled(!muted);
                    link.sound.addSink(audioSink);
                }
            });
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState peer) {
            worker.post(() -> {
                if (gen == generation && link != null) link.peerState = peer.name();
            });
        }

        @Override public void onSignalingChange(PeerConnection.SignalingState signaling) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState gathering) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel channel) {}
        @Override public void onRenegotiationNeeded() {}
    }

    /** One step of the offer and answer; a failure ends the connection. */
    private final class Sdp implements SdpObserver {
        private final int gen;
        private final Consumer<SessionDescription> created;
        private final Runnable set;

        Sdp(int gen, Consumer<SessionDescription> created, Runnable set) {
            this.gen = gen;
            this.created = created;
            this.set = set;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            worker.post(() -> {
                if (gen == generation) created.accept(description);
            });
        }

        @Override
        public void onSetSuccess() {
            worker.post(() -> {
                if (gen == generation && set != null) set.run();
            });
        }

        @Override
        public void onCreateFailure(String error) {
            onSetFailure(error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.w(TAG, "offer and answer: " + error);
            worker.post(() -> failed(gen, ConnectRetry.TRANSIENT, "Your PC did not start the stream in time."));
        }
    }

    /** The signalling WebSocket of one attempt. */
    private final class Signal extends WebSocketClient {
        final int gen;
        final boolean home;
        /** The phone's address on the home Wi-Fi, where ICE keeps to it (a PC without a pairing). */
        final LinkAddress lan;
        final Network network;
        final String address;
        final String secret;
        final Consumer<String> failed;
        private boolean opened;
        private Exception error;

        Signal(URI uri, int gen, boolean home, Network network, String address, String secret, Consumer<String> failed) {
            super(uri, new Draft_6455(), null, CONNECT_MS);
            this.gen = gen;
            this.home = home;
            this.lan = home && pairing == null ? wifiAddress(network) : null;
            this.network = network;
            this.address = address;
            this.secret = secret;
            this.failed = failed;
        }

        @Override
        protected void onSetSSLParameters(SSLParameters parameters) {
            // At home the PC is known by its pinned certificate; through a host name, by that name.
            if (!home && pairing != null) super.onSetSSLParameters(parameters);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            worker.post(() -> {
                if (gen != generation) return;
                opened = true;
                lastHost = getURI().getHost();
                timeline.reached(now(), home);
                Map<String, Object> hello = new LinkedHashMap<>();
                hello.put("type", "hello");
                hello.put(secret != null && secret.equals(token) ? "session" : "password", secret);
                link.send(hello);
                expect(gen, "Your PC's streaming engine did not answer.");
            });
        }

        @Override
        public void onMessage(String text) {
            worker.post(() -> {
                try {
                    received(gen, this, Json.object(text));
                } catch (RuntimeException e) {
                    Log.w(TAG, "not a signalling message: " + text, e);
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            worker.post(() -> {
                if (gen != generation) return;
                if (!opened) {
                    failed.accept(error instanceof SSLHandshakeException
                            ? "Cannot reach your PC. Another computer answered instead of yours."
                            : home || pairing == null ? "Cannot reach your PC." : unanswered(error));
                } else {
                    failed(gen, ConnectRetry.TRANSIENT, "The connection to your PC stopped");
                }
            });
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    }

    /** Why a host name did not answer: the internet on the way, or the PC behind the name. */
    private static String unanswered(Exception error) {
        return error instanceof UnknownHostException || error instanceof SocketTimeoutException
                || error instanceof NoRouteToHostException
                ? "Cannot reach your PC. The internet server did not answer. Check this phone's internet connection."
                : "Cannot reach your PC through the internet. On the PC, Sila Host must be open, with Away from home on in Security.";
    }

    private LinkAddress wifiAddress(Network network) {
        LinkProperties properties = network == null ? null : connectivity.getLinkProperties(network);
        if (properties == null) return null;
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) return address;
        }
        return null;
    }

    // ---- Picture quality and adaptation, the network line, keep-awake and the reports ----

    /** The app's stream choices, and the keep-awake trial's decision beside them. */
    public static final String PREFS = "briviza-stream";
    /** The most the bitrate climbs to when the preferences name none. */
    static final long MAX_BPS = 10_000_000;
    static final long FREEZE_WINDOW_MS = 30_000;
    static final long FREEZE_GAP_MS = 100;

    private StreamPreferences preferences = StreamPreferences.defaults();
    private VideoQuality level = VideoQuality.HIGH;
    /** Keep Wi-Fi awake: on, off, or null for Auto (the trial decides). */
    private Boolean keepAwakeChoice;
    private volatile boolean direct;
    private boolean muted;
    private final WifiKeepAwake keepAwake = new WifiKeepAwake();
    /** Ids of the quality, keyframe, ping and report requests (above VideoQuality.ID_BASE on the wire). */
    private final AtomicLong messages = new AtomicLong();
    private long asked;
    private String quality = "not asked yet";
    private String qualityState = "";
    private String connected = "";
    private volatile NetworkQuality.Result network;
    private volatile String report = "";
    private volatile Consumer<String> pcListener;

    /** What the PC tells the screen: its program and screen notices and rights changes, on the main thread. */
    public void setPcListener(Consumer<String> listener) {
        pcListener = listener;
    }

    /**
     * The user's choices: the level, and the frame rate, size and bitrate of the preferences (sent to the PC
     * at once while streaming); smoothing and Direct picture for the H.265 decoders; Keep Wi-Fi awake.
     */
    public void choose(VideoQuality level, StreamPreferences preferences, long smoothingMs, boolean direct,
                       Boolean keepAwake) {
        LowLatencyHevcDecoder.smoothingMaxMs = smoothingMs;
        LowLatencyHevcDecoder decoder = LowLatencyHevcDecoder.current;
        if (decoder != null) decoder.setSmoothing(smoothingMs);
        this.direct = direct;
        worker.post(() -> {
            boolean picture = level != this.level || !preferences.serialize().equals(this.preferences.serialize());
            this.level = level;
            this.preferences = preferences;
            keepAwakeChoice = keepAwake;
            Link current = link;
            if (picture && current != null && current.repair != null) sendQuality(current);
        });
    }

    public void mute(boolean mute) {
        worker.post(() -> {
            muted = mute;
            Link current = link;
            if (current != null && current.sound != null) current.sound.setEnabled(!mute);
        });
    }

    /** The network line of the last second, or null before the stream plays. */
    public NetworkQuality.Result network() {
        return network;
    }

    /** The session report: how it connected, the picture asked for, the controllers, the figures and health rows. */
    public String report() {
        return report;
    }

    /** Report freeze: the gaps in the picture over the last half minute, sent to the PC; false before any picture. */
    public boolean reportFreeze() {
        Link current = link;
        if (current == null || frames.get() == 0) return false;
        LowLatencyHevcDecoder decoder = LowLatencyHevcDecoder.current;
        for (String line : (decoder != null ? decoder.timeline : current.shown)
                .report(System.nanoTime(), FREEZE_WINDOW_MS, FREEZE_GAP_MS)) {
            Log.i(TAG, line);
            transport.send(VideoQuality.viewerLogMessage(messages.incrementAndGet(), line));
        }
        return true;
    }

    /** A ping: a request the PC answers with its ack at once; on "fast", a lost or held one stays unanswered. */
    static String pingMessage(long id) {
        return "{\"id\":" + (VideoQuality.ID_BASE + id) + ",\"request\":{\"type\":\"customUpstreamEvent\","
                + "\"structureName\":\"pcstream-ping-v1\",\"structure\":{}}}";
    }

    /** A text from the PC on a data channel: an ack of a ping or a quality request, else a notice for the screen. */
    private void fromPc(String text) {
        ControlMessages.Ack ack = ControlMessages.parseAck(text);
        if (ack != null) {
            if (VideoQuality.isQualityAck(ack.id)) worker.post(() -> acked(ack));
            return;
        }
        Consumer<String> l = pcListener;
        if (l != null) main.post(() -> l.accept(text));
    }

    private void acked(ControlMessages.Ack ack) {
        Link current = link;
        if (current == null) return;
        Long sent = current.pings.remove(ack.id);
        if (sent != null) {
            // The pings before it were lost on the way.
            current.pings.keySet().removeIf(id -> id < ack.id);
            current.controlsMs = (double) (now() - sent);
            if (current.internet != null && current.internet.ping(current.controlsMs, now())) sendQuality(current);
        } else if (ack.id == VideoQuality.ID_BASE + asked) {
            qualityState = ack.error == null ? "acked" : "refused: " + ack.error;
            Log.i(TAG, "picture " + qualityState);
        }
    }

    /** The stream plays: the controllers start from the preferences, and the PC learns the picture wanted. */
    private void play(Link current) {
        Double mbps = preferences.customBitrateMbps;
        long max = mbps == null ? MAX_BPS : (long) (mbps * 1_000_000);
        if (current.from.home) {
            current.homeBitrate = new HomeBitrate(max);
            current.trial = new KeepAwakeTrial(keptAwake());
        } else {
            current.internet = new BitrateControl(max);
        }
        current.repair = new RepairControl();
        current.stall = new StallWatch();
        current.health = new HealthRow();
        current.telemetry = new ReceiverTelemetry(app, "stream-" + System.currentTimeMillis());
        try {
            current.pc = InetAddress.getByName(current.from.address);
        } catch (Exception e) {
            Log.w(TAG, "no address to keep Wi-Fi awake with", e);
        }
        sendQuality(current);
    }

    /** Tells the PC the picture wanted: the chosen level, frame rate and size, the bitrate allowed and the repair share. */
    private void sendQuality(Link current) {
        boolean home = current.homeBitrate != null;
        long kbps = (home ? current.homeBitrate.target() : current.internet.target()) / 1000;
        StreamPreferences.Fps chosen = preferences.fps;
        int fps = chosen == StreamPreferences.Fps.FPS30 ? 30
                : chosen == StreamPreferences.Fps.FPS60 || home ? 60 : current.internet.fps();
        int height = preferences.quality == StreamPreferences.Quality.P1080
                || preferences.quality == StreamPreferences.Quality.NATIVE ? 1080 : 720;
        LowLatencyHevcDecoder.expectedHeight = height;
        asked = messages.incrementAndGet();
        int fec = current.repair.percent();
        quality = level.wire + ", " + fps + " fps, " + height + "p, " + kbps + " kbps" + (home ? " at home" : "")
                + ", repair " + fec + "%";
        qualityState = transport.send(level.message(asked, fps, height, kbps, home, fec)) ? "sent" : "not sent";
        Log.i(TAG, "picture: " + quality);
    }

    /** One second of a playing stream: bitrate, repair, a stalled picture, the ping, keep-awake, the lines and reports. */
    private void second(Link current, StreamStats stats, Map<String, Object> video, Map<String, Object> interval,
                        Map<String, Object> cadence) {
        long now = now();
        Double loss = (Double) interval.get("packetLossPercent");
        Double ping = stats.rttMs;
        boolean changed;
        if (current.homeBitrate != null) {
            changed = current.homeBitrate.second(loss, ping, stats.jitterBufferMs);
        } else {
            Iterator<Long> waiting = current.pings.values().iterator();
            changed = waiting.hasNext() && current.internet.unanswered(now - waiting.next(), now);
            changed |= current.internet.second(loss, ping, (Double) interval.get("incomingBps"),
                    current.repair.percent() / 100.0, now);
        }
        changed |= current.repair.second(loss, ping);
        if (changed) sendQuality(current);

        long decoded = (long) value(video, "framesDecoded");
        if (current.stall.suspicious(now, decoded)) {
            long lost = current.stall.check(now, (long) value(video, "packetsReceived"), (long) value(video, "packetsLost"));
            if (lost >= 0 && transport.send(VideoQuality.keyframeMessage(messages.incrementAndGet(), lost))) {
                Log.i(TAG, "the picture stalled: keyframe asked, " + lost + " packets lost");
            }
        }
        long id = messages.incrementAndGet();
        if (transport.sendFast(pingMessage(id))) current.pings.put(VideoQuality.ID_BASE + id, now);
        if (current.pings.size() > 60) current.pings.remove(current.pings.keySet().iterator().next());
        NetworkQuality.Result line = NetworkQuality.of(ping, loss, stats.jitterMs, current.controlsMs);
        network = line;

        boolean home = current.from.home;
        KeepAwakeTrial trial = current.trial;
        if (trial != null && keepAwakeChoice == null && !trial.decided()) {
            trial.second(new KeepAwakeTrial.Sample(decoded, value(video, "totalFreezesDuration"),
                    value(video, "packetsLost"), value(video, "packetsReceived"), ping));
            if (trial.decided() && trial.measured()) {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("keepAwakeOn", trial.decision())
                        .putLong("keepAwakeTestedAt", System.currentTimeMillis()).apply();
            }
        }
        if (home && (keepAwakeChoice != null ? keepAwakeChoice : trial != null && trial.wantOn())) {
            keepAwake.target(current.pc, current.from.network);
        } else {
            keepAwake.stop();
        }

        HealthRow.Sample tick = new HealthRow.Sample();
        tick.rttMs = ping;
        tick.framesReceived = ReceiverMeasurements.number(video, "framesReceived");
        tick.framesDecoded = ReceiverMeasurements.number(video, "framesDecoded");
        tick.framesDropped = ReceiverMeasurements.number(video, "framesDropped");
        tick.totalDecodeTimeS = ReceiverMeasurements.number(video, "totalDecodeTime");
        tick.jitterBufferDelayS = ReceiverMeasurements.number(video, "jitterBufferDelay");
        tick.jitterBufferTargetDelayS = ReceiverMeasurements.number(video, "jitterBufferTargetDelay");
        tick.jitterBufferMinimumDelayS = ReceiverMeasurements.number(video, "jitterBufferMinimumDelay");
        tick.jitterBufferEmitted = ReceiverMeasurements.number(video, "jitterBufferEmittedCount");
        tick.freezeCount = ReceiverMeasurements.number(video, "freezeCount");
        tick.freezesDurationS = ReceiverMeasurements.number(video, "totalFreezesDuration");
        tick.nackCount = ReceiverMeasurements.number(video, "nackCount");
        tick.packetsReceived = ReceiverMeasurements.number(video, "packetsReceived");
        tick.packetsLost = ReceiverMeasurements.number(video, "packetsLost");
        tick.rendered = frames.get();
        tick.nowMs = now;
        Double gap = (Double) cadence.get("intervalMaxGapMs");
        String row = current.health.add(tick, gap == null ? 0 : (long) (gap * 1e6),
                home ? (keepAwake.running() ? "Wi-Fi kept awake" : "Wi-Fi") : null);
        if (row != null) {
            Log.i(TAG, "health: " + row);
            current.rows.add(row);
            if (current.rows.size() > 6) current.rows.remove(0);
        }

        Map<String, Object> event = new LinkedHashMap<>();
        event.put("monoMs", now);
        event.put("receiver", interval);
        event.put("display", cadence);
        event.put("audioOnsetsMs", current.onsets.take());
        event.put("quality", quality);
        current.telemetry.write(event);

        HomeBitrate homeBitrate = current.homeBitrate;
        report = "Session report\n" + connected + "\nPicture: " + quality + " (" + qualityState + ")"
                + "\nBitrate: " + (homeBitrate == null ? current.internet.text() : String.format(Locale.ROOT,
                "home bitrate %.1f of %.1f Mbit/s (%s)", homeBitrate.target() / 1e6, homeBitrate.max() / 1e6,
                homeBitrate.lastReason))
                + "\nRepair: " + current.repair.percent() + "% (" + current.repair.lastReason + ")"
                + "\nKeep Wi-Fi awake: " + (keepAwakeChoice != null ? (keepAwakeChoice ? "on" : "off")
                : trial == null ? "away from home" : trial.text()) + (keepAwake.running() ? ", sending" : "")
                + "\nNetwork: " + line.text + "\n" + ReceiverReport.format(stats)
                + (current.rows.isEmpty() ? "" : "\n" + String.join("\n", current.rows));
    }

    private static double value(Map<String, Object> stats, String key) {
        Double value = ReceiverMeasurements.number(stats, key);
        return value == null ? 0 : value;
    }

    /** The trial's decision while it is fresh (KeepAwakeTrial.RECHECK_DAYS), else null: a new trial. */
    private Boolean keptAwake() {
        SharedPreferences kept = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long at = kept.getLong("keepAwakeTestedAt", 0);
        return at > 0 && System.currentTimeMillis() - at < KeepAwakeTrial.RECHECK_DAYS * 86_400_000L
                ? kept.getBoolean("keepAwakeOn", true) : null;
    }

    /** The PC's sound as it plays, for the onsets in the telemetry. */
    private final AudioTrackSink audioSink = (data, bits, rate, channels, count, captureMs) -> {
        Link current = link;
        if (current == null || bits != 16) return;
        byte[] pcm = new byte[data.remaining()];
        data.duplicate().get(pcm);
        current.onsets.add(pcm, pcm.length, now());
    };

    /** Direct picture: the screen's surface lent to an H.265 decoder that draws on it itself, the renderer set aside. */
    private final LowLatencyHevcDecoder.Screen screen = new LowLatencyHevcDecoder.Screen() {
        @Override
        public Surface take() {
            Link current = link;
            Surface lent = surface;
            if (current == null || lent == null) return null;
            current.renderer.releaseEglSurface(() -> {});
            return lent;
        }

        @Override
        public void shown(long presentationNs) {
            // The decoder reports each frame to the sink as well, where it is counted.
        }

        @Override
        public void giveBack() {
            Link current = link;
            Surface back = surface;
            if (current != null && back != null) current.renderer.createEglSurface(back);
        }
    };
}
