package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the PC host program's signalling (the messages are the app's, documented in
 * NativeStreamSession): a WebSocket server on the PC stand-in's signal port, for PCs found on the
 * network, typed addresses and connect links; PcHost bridges its paired phones' wss to it. It
 * signs phones in with its password (none set: it says so), answers wrong tries as the app's texts
 * expect (a wait after every third, a block after the tenth, until "unblock"), keeps each session
 * for a sign-in again without the password until the password changes, then runs a PcPeer per
 * session: it offers, trades candidates, hands the input requests on the data channels to a PcInput,
 * which prints and answers them, acks each other request and prints what it gets.
 * With internet access off, it refuses the sign-ins that came through the PC's host names. It
 * follows the phone's quality requests on its test picture, answers a keyframe request with a
 * keyframe, and on its console's word tells the phones its program and screen notices and rights
 * changes, or drops its streams' packets in the namespace's firewall (nftables): a share of them
 * and the phones' resend requests (loss, which the phones then see), or a stall (every picture
 * packet for 0.3 s, then the packets it resends unasked, and the phones' resend and keyframe
 * requests, until one asks on the data channel).
 */
final class PcSignal extends WebSocketServer {
    static final int WAIT_EVERY = 3;
    static final int BLOCK_AFTER = 10;
    static final int WAIT_SECONDS = 30;

    private final String address;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<WebSocket, PcPeer> peers = new ConcurrentHashMap<>();
    /** The input kinds switched off on the console. */
    private final Set<String> inputOff = ConcurrentHashMap.newKeySet();
    private volatile String password;
    private volatile boolean internetOff;
    private int wrong;
    private long waitUntil;

    PcSignal(String address, int port, String password) {
        super(new InetSocketAddress(address, port));
        this.address = address;
        this.port = port;
        this.password = password;
        setReuseAddr(true);
    }

    /** A new password: sessions must sign in with it again. */
    void password(String next) {
        password = next;
        sessions.clear();
    }

    /** The owner turns access through the internet off or on. */
    void internet(boolean on) {
        internetOff = !on;
    }

    synchronized void unblock() {
        wrong = 0;
        waitUntil = 0;
    }

    /** Stop was pressed: every stream ends. */
    void stopAll() {
        for (WebSocket phone : peers.keySet()) {
            send(phone, json("bye", "reason", "stopped"));
            end(phone);
        }
    }

    /** Switches an input kind (mouse, touch, typing, gamepad) on or off: its requests are then refused. */
    void input(String kind, boolean on) {
        if (on) inputOff.remove(kind);
        else inputOff.add(kind);
    }

    /**
     * Pumps a paired phone's wss connection, its first line already read, to the plain endpoint; one
     * that came through the internet is marked so in its path.
     */
    void bridge(Socket phone, String firstLine, boolean internet) throws Exception {
        try (Socket local = new Socket(address, port)) {
            local.getOutputStream().write(((internet ? firstLine.replace(" /ws/", " /ws/internet/") : firstLine) + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            Thread up = new Thread(() -> pump(phone, local), "pc-bridge");
            up.start();
            pump(local, phone);
            up.join();
        }
    }

    private static void pump(Socket from, Socket to) {
        try (InputStream in = from.getInputStream()) {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (Exception ended) {
            // One side went away.
        }
        try {
            to.close();
        } catch (Exception ignored) {
            // Closed already.
        }
    }

    @Override
    public void onOpen(WebSocket phone, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/ws")) phone.close(1008, "Not here");
        phone.setAttachment(handshake.getResourceDescriptor().startsWith("/ws/internet/"));
    }

    @Override
    public void onMessage(WebSocket phone, String text) {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        String type = m.get("type").getAsString();
        PcPeer peer = peers.get(phone);
        if (type.equals("hello")) {
            signIn(phone, m);
        } else if (type.equals("answer") && peer != null) {
            peer.answer(m.get("sdp").getAsString());
        } else if (type.equals("candidate") && peer != null) {
            peer.candidate(m.get("mid").getAsString(), m.get("index").getAsInt(), m.get("candidate").getAsString());
        } else if (type.equals("bye")) {
            System.out.println("The phone ended the stream");
            end(phone);
        }
    }

    private void signIn(WebSocket phone, JsonObject hello) {
        String refused = null;
        long seconds = 0;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (internetOff && Boolean.TRUE.equals(phone.getAttachment())) {
                refused = "internet-off";
            } else if (hello.has("session")) {
                if (!sessions.contains(hello.get("session").getAsString())) refused = "changed";
            } else if (password == null) {
                refused = "no-password";
            } else if (wrong >= BLOCK_AFTER) {
                refused = "blocked";
            } else if (now < waitUntil) {
                refused = "wait";
                seconds = (waitUntil - now + 999) / 1000;
            } else if (!hello.has("password") || !password.equals(hello.get("password").getAsString())) {
                wrong++;
                refused = wrong >= BLOCK_AFTER ? "blocked" : "wrong";
                if (wrong % WAIT_EVERY == 0 && wrong < BLOCK_AFTER) {
                    seconds = WAIT_SECONDS;
                    waitUntil = now + WAIT_SECONDS * 1000L;
                }
            } else {
                wrong = 0;
            }
        }
        if (refused != null) {
            System.out.println("Sign-in refused: " + refused);
            JsonObject denied = json("denied", "reason", refused);
            if (seconds > 0) denied.addProperty("seconds", seconds);
            send(phone, denied);
            return;
        }
        String session = hello.has("session") ? hello.get("session").getAsString() : token();
        sessions.add(session);
        send(phone, json("welcome", "session", session));
        System.out.println("Signed in" + (hello.has("session") ? " again, same session" : " with the password"));
        stream(phone);
    }

    private void stream(WebSocket phone) {
        try {
            PcInput input = new PcInput(inputOff);
            PcPeer peer = new PcPeer(Collections.emptyList(), new PcPeer.Listener() {
                @Override
                public void description(String type, String sdp) {
                    send(phone, json(type, "sdp", sdp));
                }

                @Override
                public void candidate(String mid, int index, String sdp) {
                    JsonObject candidate = json("candidate", "mid", mid);
                    candidate.addProperty("index", index);
                    candidate.addProperty("candidate", sdp);
                    send(phone, candidate);
                }

                @Override
                public void state(String state) {
                    System.out.println("Stream " + state);
                }

                @Override
                public void message(String label, String text) {
                    PcPeer self = peers.get(phone);
                    List<String> answers = input.received(text);
                    if (answers != null) {
                        for (String answer : answers) {
                            if (self != null) self.send(label, answer);
                        }
                        return;
                    }
                    try {
                        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
                        if (self != null && request.has("id")) {
                            self.send(label, "{\"id\":" + request.get("id").getAsLong() + ",\"error\":null}");
                        }
                        if (self != null && request.has("request")) follow(self, request.getAsJsonObject("request"));
                        else System.out.println("Received on " + label + ": " + text);
                    } catch (RuntimeException notJson) {
                        // Only requests are acked.
                        System.out.println("Received on " + label + ": " + text);
                    }
                }
            });
            PcPeer old = peers.put(phone, peer);
            if (old != null) old.close();
            send(phone, json("started", null, null));
            peer.offer();
        } catch (Exception e) {
            System.out.println("The stream did not start: " + e);
            phone.close();
        }
    }

    /** What the phone asks of the stream: a picture, a keyframe; or its freeze report and pings. */
    private void follow(PcPeer peer, JsonObject request) {
        String name = request.has("structureName") ? request.get("structureName").getAsString() : "";
        JsonObject s = request.has("structure") ? request.getAsJsonObject("structure") : new JsonObject();
        if (name.equals("pcstream-quality-v1")) {
            String level = s.get("level").getAsString();
            int fps = s.get("fps").getAsInt(), height = s.has("height") ? s.get("height").getAsInt() : 1080;
            long kbps = s.has("bitrate") ? s.get("bitrate").getAsLong() : 0;
            System.out.println("Picture: " + level + ", " + fps + " fps, " + height + "p, " + kbps + " kbps"
                    + (s.has("home") ? " at home" : "") + ", repair " + (s.has("fec") ? s.get("fec").getAsInt() : 0)
                    + "%: " + peer.quality(level, fps, height, kbps) + " (repair is not added to the test picture)");
        } else if (name.equals("pcstream-keyframe-v1")) {
            if (stalled) firewall(null);
            stalled = false;
            peer.keyframe();
            System.out.println("Keyframe asked (" + s.get("lost").getAsLong() + " lost): sent one");
        } else if (name.equals("pcstream-viewerlog-v1")) {
            System.out.println("Phone report: " + s.get("text").getAsString());
        } else if (!name.equals("pcstream-ping-v1")) {
            System.out.println("Received " + request);
        }
    }

    /** A notice on every stream's "control" channel. */
    void tell(String text) {
        for (PcPeer peer : peers.values()) peer.send("control", text);
        System.out.println("Told the phones " + text);
    }

    /** The rights named (mouse, keyboard, controller, files) are on, the others off. */
    void rights(String names) {
        JsonObject rights = new JsonObject();
        for (String right : new String[]{"mouse", "keyboard", "controller", "files"}) {
            rights.addProperty(right, names.contains(right));
        }
        JsonObject message = new JsonObject();
        message.add("rights", rights);
        tell(message.toString());
    }

    /** Drops this share of the picture and sound packets the streams send, and the phones' resend requests (0: none). */
    void loss(int percent) {
        stalled = false;
        if (percent > 0) firewall(RTP + " numgen random mod 100 < " + percent, RESEND);
        else firewall(null);
        System.out.println(percent > 0 ? "Dropping " + percent + "% of the picture and sound packets, and the resend requests"
                : "No packets dropped");
    }

    /**
     * The picture stalls: its packets are dropped for 0.3 s, then, until a phone asks, the phones' resend and keyframe
     * requests and the packets resent (RTX), which WebRTC also sends unasked, as padding, and which would mend the gap.
     */
    void stall() throws InterruptedException {
        stalled = true;
        firewall(RTP, RESEND, KEYFRAME);
        Thread.sleep(300);
        Set<String> resent = new TreeSet<>();
        for (PcPeer peer : peers.values()) resent.addAll(peer.resendTypes());
        if (stalled) firewall(RTP + " @th,72,8 & 0x7f { " + String.join(", ", resent) + " }", RESEND, KEYFRAME);
        System.out.println("Picture packets dropped for 0.3 s; the phones' resend and keyframe requests, and the packets"
                + " resent, are dropped until one asks for a keyframe on the data channel");
    }

    private volatile boolean stalled;
    /** RTP and RTCP (first byte 10xxxxxx); of RTCP, whose first header SRTCP leaves plain: a resend request
     *  (NACK: type 205, format 1) and the payload feedback that asks for keyframes (PLI, FIR: type 206). */
    private static final String RTP = "@th,64,8 & 0xc0 == 0x80", RESEND = "@th,64,8 & 0xdf == 0x81 @th,72,8 205",
            KEYFRAME = RTP + " @th,72,8 206";

    /**
     * This PC's table in the namespace's firewall, over the UDP ports its streams use: packets going out that
     * match out, and coming in that match one of in, are dropped; none: no table.
     */
    private synchronized void firewall(String out, String... in) {
        String table = "pc_" + address.replace('.', '_');
        StringBuilder rules = new StringBuilder("table ip " + table + " {}\ndelete table ip " + table + "\n");
        List<String> ports = new ArrayList<>();
        for (PcPeer peer : out != null || in.length > 0 ? peers.values() : new ArrayList<PcPeer>()) {
            try {
                for (String port : peer.ports()) if (!ports.contains(port)) ports.add(port);
            } catch (Exception e) {
                System.out.println("No port for a stream: " + e);
            }
        }
        if ((out != null || in.length > 0) && !ports.isEmpty()) {
            String set = " { " + String.join(", ", ports) + " } ";
            rules.append("table ip ").append(table).append(" {\n");
            if (out != null) rules.append("chain out { type filter hook output priority 0; udp sport").append(set).append(out).append(" drop; }\n");
            rules.append("chain in { type filter hook input priority 0;");
            for (String match : in) rules.append(" udp dport").append(set).append(match).append(" drop;");
            rules.append(" }\n}\n");
        }
        try {
            Process nft = new ProcessBuilder("nft", "-f", "-").redirectErrorStream(true).start();
            nft.getOutputStream().write(rules.toString().getBytes(StandardCharsets.UTF_8));
            nft.getOutputStream().close();
            String said = new String(nft.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (nft.waitFor() != 0) System.out.println("nft: " + said);
        } catch (Exception e) {
            System.out.println("Dropping packets needs nftables (nft): " + e);
        }
        if (!firewalled) Runtime.getRuntime().addShutdownHook(new Thread(() -> firewall(null)));
        firewalled = true;
    }

    private boolean firewalled;

    private void end(WebSocket phone) {
        PcPeer peer = peers.remove(phone);
        if (peer != null) peer.close();
    }

    private static JsonObject json(String type, String key, String value) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        if (key != null) message.addProperty(key, value);
        return message;
    }

    private static void send(WebSocket phone, JsonObject message) {
        if (phone.isOpen()) phone.send(message.toString());
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    @Override
    public void onClose(WebSocket phone, int code, String reason, boolean remote) {
        end(phone);
    }

    @Override
    public void onError(WebSocket phone, Exception e) {
        System.out.println("Signalling: " + e);
    }

    @Override
    public void onStart() {
        System.out.println("Signalling on " + address + ":" + port);
    }
}
