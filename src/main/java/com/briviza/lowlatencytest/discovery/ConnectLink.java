/*
 * Formats and checks home-network connect codes. build writes a scheme URL with host, port and
 * producer name. parse validates such a URL and turns it into a MANUAL HostInfo via
 * ManualHostParser, accepting only private IPv4 addresses and ports 1024 to 65535.
 */
package com.briviza.lowlatencytest.discovery;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** QR connection code for home-network setup. */
public final class ConnectLink {
    public static final String SCHEME = "briviza";
    public static final String DEFAULT_PRODUCER = "PC-Stream-Live-Desktop";
    public final HostInfo host;
    public final String producerName;

    private ConnectLink(HostInfo host, String producerName) {
        this.host = host;
        this.producerName = producerName;
    }

    public static String build(String address, int port) {
        return SCHEME + "://connect?host=" + address + "&port=" + port + "&name=" + DEFAULT_PRODUCER;
    }

    public static ConnectLink parse(String text, long nowMillis) {
        if (text == null) throw new IllegalArgumentException("Empty code.");
        String link = text.trim();
        String prefix = SCHEME + "://connect?";
        // The prefix check ignores case, and codes over 200 characters are rejected before
        // splitting.
        if (!link.regionMatches(true, 0, prefix, 0, prefix.length()) || link.length() > 200) {
            throw new IllegalArgumentException("This QR code is not a Sila connection code.");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : link.substring(prefix.length()).split("&")) {
            int equals = pair.indexOf('=');
            // Keys are lower-cased. Pairs with no '=' or an empty key are skipped, and a repeated
            // key keeps its last value. Values are not URL-decoded.
            if (equals > 0) fields.put(pair.substring(0, equals).toLowerCase(Locale.ROOT), pair.substring(equals + 1));
        }
        String address = fields.get("host");
        String portText = fields.get("port");
        if (address == null || !isPrivateIpv4(address)) {
            throw new IllegalArgumentException("The code does not contain a home-network PC address.");
        }
        int port;
        try { port = Integer.parseInt(portText == null ? "" : portText); }
        catch (NumberFormatException rejected) {
            throw new IllegalArgumentException("The code does not contain a valid port.");
        }
        // Stricter than ManualHostParser: ports below 1024 are rejected here.
        if (port < 1024 || port > 65535) {
            throw new IllegalArgumentException("The code does not contain a valid port.");
        }
        String producer = fields.get("name");
        // A missing or malformed name does not fail the parse; the default producer is used
        // instead.
        if (producer == null || producer.isEmpty() || producer.length() > 64
                || !producer.matches("[A-Za-z0-9._-]+")) {
            producer = DEFAULT_PRODUCER;
        }
        return new ConnectLink(ManualHostParser.parse(address, Integer.toString(port), nowMillis), producer);
    }

    static boolean isPrivateIpv4(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty() || parts[i].length() > 3 || !parts[i].chars().allMatch(Character::isDigit)) return false;
            values[i] = Integer.parseInt(parts[i]);
            if (values[i] > 255) return false;
        }
        return values[0] == 10 || (values[0] == 172 && values[1] >= 16 && values[1] <= 31)
                || (values[0] == 192 && values[1] == 168);
    }
}
