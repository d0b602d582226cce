/*
 * Parses, validates and re-serializes remote pairing codes, and derives the signalling, STUN and
 * TURN URIs a session needs. Version 1 names an IPv4 server with a certificate fingerprint and
 * TURN credentials. Version 2 names a DNS host, a separate STUN server and up to three alternate
 * hosts, with no fingerprint or TURN. Both carry a 64-hex-digit key that becomes the signalling
 * path.
 */
package com.briviza.lowlatencytest.discovery;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pairing credentials carried in a briviza://pair? QR code. */
public final class RemotePairing {
    public static final String PREFIX = "briviza://pair?";
    public final int version;
    public final String host;
    public final int port;
    /**
     * Null for version 2 codes, which is what pinned() tests.
     */
    public final String fingerprint;
    public final String key;
    public final int turnPort;
    /**
     * Null for version 2 codes, which is what hasTurn() tests.
     */
    public final String turnUser;
    public final String turnPass;
    public final String stunHost;
    public final int stunPort;
    public final String name;
    /** Alternate server hosts from the QR code, at most three. */
    public final List<String> altHosts;

    private RemotePairing(int version, String host, int port, String fingerprint, String key,
                          int turnPort, String turnUser, String turnPass, String stunHost,
                          int stunPort, String name, List<String> altHosts) {
        this.version = version;
        this.host = host;
        this.port = port;
        this.fingerprint = fingerprint;
        this.key = key;
        this.turnPort = turnPort;
        this.turnUser = turnUser;
        this.turnPass = turnPass;
        this.stunHost = stunHost;
        this.stunPort = stunPort;
        this.name = name;
        this.altHosts = Collections.unmodifiableList(altHosts);
    }

    /** {@code host} first, then the alternates, in QR order. */
    public List<String> hosts() {
        List<String> all = new ArrayList<>();
        // Returns a fresh mutable list on each call, so hostsToTry can reorder it.
        all.add(host);
        all.addAll(altHosts);
        return all;
    }

    public static boolean isPairingLink(String text) {
        return text != null && text.trim().regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    public boolean pinned() { return fingerprint != null; }

    public boolean hasTurn() { return turnUser != null; }

    public static RemotePairing parse(String text) {
        // The 600-character limit applies to the untrimmed text.
        if (!isPairingLink(text) || text.length() > 600) {
            throw new IllegalArgumentException("This QR code is not a Sila pairing code.");
        }
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : text.trim().substring(PREFIX.length()).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals).toLowerCase(Locale.ROOT),
                        pair.substring(equals + 1));
            }
        }
        String v = query.get("v");
        // A missing or unknown version, such as v=3, is reported as needing a newer app.
        if (!"1".equals(v) && !"2".equals(v)) {
            throw new IllegalArgumentException("This pairing code needs a newer Sila app.");
        }
        // Lower-casing here makes the later alternate-host comparisons and name checks
        // case-insensitive.
        String rawHost = query.get("host") == null
                ? null : query.get("host").toLowerCase(Locale.ROOT);
        // The port is checked before the version branch, so a bad port fails with the port message
        // even when other fields are also bad.
        int port = port(query.get("port"));
        String key = lowerHex(query.get("key"), 64, 64);
        if (key == null) {
            throw new IllegalArgumentException("The pairing code is damaged; show it again on the PC.");
        }
        String name = name(query.get("name"));
        if ("2".equals(v)) {
            if (rawHost == null || !isHostName(rawHost)) {
                throw new IllegalArgumentException("The pairing code has no valid server address.");
            }
            String stun = query.get("stun");
            int split = stun == null ? -1 : stun.lastIndexOf(':');
            // stun is split at its last colon into host and port. A missing colon or an empty host
            // fails here, while a bad port fails in port() below. For example,
            // relay.example.net:3478 gives host relay.example.net and port 3478.
            if (split <= 0 || !isHostName(stun.substring(0, split).toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("The pairing code has no valid STUN server.");
            }
            List<String> alternates = new ArrayList<>();
            if (query.get("alt") != null) {
                for (String alternate : query.get("alt").toLowerCase(Locale.ROOT).split(",")) {
                    // Empty entries, the primary host and repeats are skipped silently. An invalid
                    // entry or a fourth distinct alternate rejects the whole code.
                    if (alternate.isEmpty() || alternate.equals(rawHost) || alternates.contains(alternate)) continue;
                    if (!isHostName(alternate) || alternates.size() == 3) {
                        throw new IllegalArgumentException("The pairing code has an invalid server address.");
                    }
                    alternates.add(alternate);
                }
            }
            // Version 2 has no fingerprint or TURN data: turnPort is 0, and the TURN user and
            // password are null.
            return new RemotePairing(2, rawHost, port, null, key,
                    0, null, null, stun.substring(0, split).toLowerCase(Locale.ROOT), port(stun.substring(split + 1)),
                    name, alternates);
        }
        if (rawHost == null || !isIpv4(rawHost)) {
            throw new IllegalArgumentException("The pairing code has no valid server address.");
        }
        int turnPort = port(query.get("turnport"));
        String fingerprint = lowerHex(query.get("fp"), 64, 64);
        String turnPass = lowerHex(query.get("turnpass"), 16, 128);
        String turnUser = query.get("turnuser");
        if (fingerprint == null || turnPass == null || turnUser == null
                || !turnUser.matches("[A-Za-z0-9._-]{1,32}")) {
            throw new IllegalArgumentException("The pairing code is damaged; show it again on the PC.");
        }
        // Version 1 uses the server itself as the STUN server, on the TURN port.
        return new RemotePairing(1, rawHost, port, fingerprint, key,
                turnPort, turnUser, turnPass, rawHost, turnPort, name,
                new ArrayList<>());
    }

    /** Canonical link form of this pairing. */
    public String serialize() {
        // Keys are written in mixed case, such as turnPort, but parse lower-cases keys, so the
        // output parses back. Only the name is URL-encoded.
        if (version == 2) {
            return PREFIX + "v=2&host=" + host + "&port=" + port + "&key=" + key
                    + "&stun=" + stunHost + ":" + stunPort
                    + "&name=" + encode(name)
                    + (altHosts.isEmpty() ? "" : "&alt=" + String.join(",", altHosts));
        }
        return PREFIX + "v=1&host=" + host + "&port=" + port
                + "&fp=" + fingerprint + "&key=" + key
                + "&turnPort=" + turnPort + "&turnUser=" + turnUser
                + "&turnPass=" + turnPass + "&name=" + encode(name);
    }

    public String signallingUri() { return signallingUri(host); }

    public String signallingUri(String authority) {
        return "wss://" + authority + (port == 443 ? "" : ":" + port) + "/ws/" + key;
    }

    /** Addresses worth trying for this pairing, the given host first when it is one of them. */
    public List<String> hostsToTry(String lastWorkingHost) {
        List<String> candidates = hosts();
        // remove returns false for a host that is not a candidate, so an unknown last host leaves
        // the QR order unchanged.
        if (lastWorkingHost != null && candidates.remove(lastWorkingHost)) {
            candidates.add(0, lastWorkingHost);
        }
        return candidates;
    }

    public String stunUri() {
        return "stun:" + stunHost + ":" + stunPort;
    }

    public String turnUdpUri() { return "turn:" + host + ":" + turnPort + "?transport=udp"; }

    public String turnTcpUri() { return "turn:" + host + ":" + turnPort + "?transport=tcp"; }

    static String name(String encoded) {
        String decoded;
        // A missing name defaults to My PC before decoding, and malformed percent escapes also
        // give My PC.
        try { decoded = URLDecoder.decode(encoded == null ? "My PC" : encoded, "UTF-8"); }
        catch (UnsupportedEncodingException | IllegalArgumentException ignored) { decoded = "My PC"; }
        // Keeps letters, digits, spaces, dot, underscore and hyphen. A result that is empty after
        // trimming, or longer than 40 characters, becomes My PC.
        String safe = decoded.replaceAll("[^\\p{L}\\p{N} ._-]", "").trim();
        return safe.isEmpty() || safe.length() > 40 ? "My PC" : safe;
    }

    static int port(String value) {
        try {
            int parsed = Integer.parseInt(value == null ? "" : value);
            if (parsed >= 1 && parsed <= 65535) return parsed;
        } catch (NumberFormatException ignored) { }
        // Reached alike for null, non-numeric and out-of-range input.
        throw new IllegalArgumentException("The pairing code has no valid port.");
    }

    static String lowerHex(String value, int minimum, int maximum) {
        if (value == null) return null;
        String normalized = value.toLowerCase(Locale.ROOT);
        // Requires a length within the bounds, an even length, and only hex digits after
        // lower-casing. Failures return null so that each caller picks its own message.
        if (normalized.length() < minimum || normalized.length() > maximum
                || normalized.length() % 2 != 0 || !normalized.matches("[0-9a-f]+")) return null;
        return normalized;
    }

    static boolean isIpv4(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)
                    || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    /** Lower-case DNS name with at least two labels, not a dotted IPv4 address. */
    static boolean isHostName(String value) {
        return value.length() <= 253 && !isIpv4(value)
                && value.matches("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+");
    }

    static String encode(String value) {
        // URLEncoder writes spaces as '+', so they are rewritten as %20, which name() decodes back
        // to spaces.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException ignored) { return "My%20PC"; }
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder builder = new StringBuilder();
            // Writes two lower-case hex digits per byte, so the 32 digest bytes give 64
            // characters, the length lowerHex requires for fp.
            for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value));
            return builder.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
