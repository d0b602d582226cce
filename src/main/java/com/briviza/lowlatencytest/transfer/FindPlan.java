package com.briviza.lowlatencytest.transfer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Beacon-hunter setup: which UDP targets to probe (directed peers + manual
 * host), and the receive loop with its early exit.
 */
public final class FindPlan {
    /** A hunt target: the IPv4 hunted for. {@link #wifi} true iff it should be
     *  probed from a socket bound to the Wi-Fi network. */
    public static final class Target {
        public final String ip;
        public final boolean wifi;

        Target(String ip, boolean wifi) {
            this.ip = ip;
            this.wifi = wifi;
        }

        @Override
        public String toString() {
            return ip + (wifi ? " (Wi-Fi)" : "");
        }
    }

    /** Is this IPv4 a Wi-Fi/LAN address? */
    public interface OnWifi {
        boolean test(String ip);
    }

    /**
     * Binds a hunt socket to the Wi-Fi network for the given target.
     * IOException = no such Wi-Fi network / bind refused.
     */
    public interface WifiBinder {
        void bind(DatagramSocket s, String ip) throws IOException;
    }

    /** Early-exit test for the receive loop, asked once at least one reply arrived. */
    public interface Enough {
        boolean test(List<byte[]> replies, long firstRxMs);
    }

    private FindPlan() {}

    /**
     * Directed peers (each Wi-Fi-flagged iff the resolver places it on Wi-Fi)
     * + the manual host unless in cable mode. The manual host is added only if
     * it is on Wi-Fi or no resolver was given. Deduped IPv4 literals,
     * first-seen order.
     */
    public static List<Target> plan(List<String> peerIps, String configuredPc, boolean cableMode, OnWifi onWifi) {
        List<Target> targets = new ArrayList<Target>();
        List<String> seen = new ArrayList<String>();
        if (peerIps != null) {
            for (String peer : peerIps) {
                String ip = ipv4(peer);
                if (ip != null && !seen.contains(ip)) {
                    seen.add(ip);
                    targets.add(new Target(ip, onWifi != null && onWifi.test(ip)));
                }
            }
        }
        // In cable mode the manual host is never probed; only directed peers are.
        if (!cableMode) {
            String manual = hostOf(configuredPc);
            if (manual != null && !seen.contains(manual)) {
                // If a resolver says the manual host is not on Wi-Fi, the host is dropped rather
                // than sent from the default socket.
                boolean wifi = onWifi != null && onWifi.test(manual);
                if (wifi || onWifi == null) { // Wi-Fi host, or no resolver to tell
                    targets.add(new Target(manual, wifi));
                }
            }
        }
        return targets;
    }

    /** The IPv4 host of a {@code host[:port]} spec; null = none/not IPv4-literal. */
    public static String hostOf(String configuredPc) {
        if (configuredPc == null) return null;
        String host = configuredPc.trim();
        int colon = host.lastIndexOf(':');
        if (colon > 0) host = host.substring(0, colon);
        return ipv4(host);
    }

    /** Dotted-quad check (1-3 digits/octet, each ≤255) → same string, else null. */
    static String ipv4(String candidate) {
        if (candidate == null || !candidate.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return null;
        for (String octet : candidate.split("\\.")) {
            if (Integer.parseInt(octet) > 255) return null;
        }
        return candidate;
    }

    /**
     * The hunt: one datagram to each target (Wi-Fi targets from a Wi-Fi-bound
     * socket when {@code binder} manages to bind one, else the default socket),
     * then up to {@code windowMs} of replies on either socket that echo
     * {@code expect} exactly. Exits early once {@link Enough} says so after the
     * first reply.
     */
    public static List<byte[]> ask(List<Target> targets, int wireBeaconPort, byte[] question, byte[] expect,
            WifiBinder binder, long windowMs, Enough enough) throws IOException {
        List<byte[]> found = new ArrayList<byte[]>();
        // With no targets, no socket is opened and the result is empty.
        if (targets.isEmpty()) return found;
        DatagramSocket socket = new DatagramSocket(); // wired/default
        DatagramSocket wifiSocket = null;
        try {
            socket.setBroadcast(true);
            // This loop only looks for the first Wi-Fi target. It binds one socket, using that
            // target's address, and the socket is shared by all Wi-Fi targets. A failed bind ends
            // the loop, so binding is tried at most once.
            for (Target target : targets) {
                if (target.wifi && wifiSocket == null && binder != null) {
                    try {
                        wifiSocket = new DatagramSocket();
                        wifiSocket.setBroadcast(true);
                        binder.bind(wifiSocket, target.ip);
                    } catch (IOException | RuntimeException bind) {
                        if (wifiSocket != null) wifiSocket.close();
                        wifiSocket = null; // unbindable: Wi-Fi targets go out on the default socket
                        break;
                    }
                }
            }
            for (Target target : targets) {
                DatagramSocket tx = target.wifi && wifiSocket != null ? wifiSocket : socket;
                try {
                    // Targets built by plan are IPv4 literals, so getByName parses them without a
                    // name lookup.
                    tx.send(new DatagramPacket(question, question.length,
                            InetAddress.getByName(target.ip), wireBeaconPort));
                } catch (IOException unreachableHost) {
                    // one failed send must not skip the remaining targets or the reply window.
                }
            }
            DatagramSocket[] rx = wifiSocket != null
                    ? new DatagramSocket[]{socket, wifiSocket}
                    : new DatagramSocket[]{socket};
            // Receives alternate between the sockets, each waiting one slice, so a full round
            // takes about 200 ms with either one or two sockets. A receive that starts just before
            // the deadline can still block for a whole slice, so the loop may run up to that long
            // past windowMs.
            int sliceMs = rx.length == 1 ? 200 : 100;
            for (DatagramSocket s : rx) s.setSoTimeout(sliceMs);
            long deadlineMs = System.currentTimeMillis() + windowMs;
            // The buffer is reused for every receive. A longer datagram is cut to 64 bytes, so an
            // expect longer than 64 bytes never matches.
            byte[] buf = new byte[64];
            long firstRxMs = 0;
            int turn = 0;
            // Enough is asked only after a reply has been accepted, and firstRxMs is set at that
            // point. It therefore never sees an empty list or the zero start value.
            while (System.currentTimeMillis() < deadlineMs
                    && !(!found.isEmpty() && enough != null
                            && enough.test(found, firstRxMs))) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    rx[turn++ % rx.length].receive(in);
                } catch (SocketTimeoutException slice) {
                    continue;
                }
                // A reply counts only if its length equals expect's and every byte matches.
                // Replies from non-IPv4 sources are dropped, and a sender that replies twice is
                // added twice.
                if (in.getLength() == expect.length
                        && MessageDigest.isEqual(Arrays.copyOf(buf, expect.length), expect)
                        && in.getAddress() instanceof Inet4Address) {
                    if (found.isEmpty()) firstRxMs = System.currentTimeMillis();
                    found.add(in.getAddress().getAddress());
                }
            }
        } finally {
            // Both sockets are closed on every exit, including an exception thrown while sending
            // or receiving.
            socket.close();
            if (wifiSocket != null) wifiSocket.close();
        }
        return found;
    }
}
