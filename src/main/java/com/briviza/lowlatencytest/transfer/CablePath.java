package com.briviza.lowlatencytest.transfer;

import java.util.List;
import java.util.Locale;

/**
 * Pure helpers for "is the phone plugged in by cable": recognising the
 * USB-tethering network interfaces by name, and the prefix-aware
 * same-subnet test.
 */
public final class CablePath {
    private CablePath() {}

    /** USB-tethering interface names: those starting with rndis, usb or ncm (case-insensitive). */
    public static boolean cableName(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith("rndis") || n.startsWith("usb") || n.startsWith("ncm");
    }

    /**
     * Whether {@code host} (4 bytes, big-endian) lies within
     * {@code network}/{@code prefix}. Misshapen inputs (wrong length, prefix
     * out of 1..32) compare unequal rather than match wide open.
     */
    public static boolean sameSubnet(byte[] network, byte[] host, int prefix) {
        // Prefix 0 is rejected along with the misshapen arrays, so a zero-length mask can never
        // match every host.
        if (network == null || host == null || network.length != 4
                || host.length != 4 || prefix < 1 || prefix > 32) {
            return false;
        }
        // Masking each byte with 0xFF stops sign extension. Byte 192 is stored as -64 and would
        // otherwise set all the higher bits.
        int n = (network[0] & 0xFF) << 24 | (network[1] & 0xFF) << 16
                | (network[2] & 0xFF) << 8 | (network[3] & 0xFF);
        int h = (host[0] & 0xFF) << 24 | (host[1] & 0xFF) << 16
                | (host[2] & 0xFF) << 8 | (host[3] & 0xFF);
        // Java uses only the low five bits of an int shift count, so -1 >>> 32 is -1 and inverting
        // it would give a zero mask. For prefix 24, -1 >>> 24 is 0x000000FF, which inverts to
        // 0xFFFFFF00.
        int mask = prefix == 32 ? -1 : ~(-1 >>> prefix);
        return (n & mask) == (h & mask);
    }

    /** A connected network: interface name, address bytes and prefix length. */
    public static final class Net {
        public final String name;
        public final byte[] address;
        public final int prefix;

        public Net(String name, byte[] address, int prefix) {
            this.name = name;
            this.address = address;
            this.prefix = prefix;
        }
    }

    /** True if any network is recognisably a USB-tethering interface. */
    public static boolean present(List<Net> nets) {
        for (Net n : nets) if (cableName(n.name)) return true;
        return false;
    }

    /** True if {@code host} lies within some cable network's {@code network}/{@code prefix}. */
    public static boolean viaCable(List<Net> nets, byte[] host) {
        for (Net n : nets) {
            if (cableName(n.name) && sameSubnet(n.address, host, n.prefix)) return true;
        }
        return false;
    }

    /**
     * First candidate reached via a cable network, else the first candidate;
     * {@code null} only when there are none.
     */
    public static byte[] pick(List<Net> nets, List<byte[]> candidates) {
        // Candidate order decides: the earliest cable-reachable candidate wins. Otherwise the
        // first in the list is returned, whether or not it is on a cable.
        for (byte[] c : candidates) {
            if (viaCable(nets, c)) return c;
        }
        return candidates.isEmpty() ? null : candidates.get(0);
    }
}
