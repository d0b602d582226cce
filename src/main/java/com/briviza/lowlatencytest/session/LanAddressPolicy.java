package com.briviza.lowlatencytest.session;

/** Trusts only RFC 1918 private IPv4 addresses within the same LAN prefix. */
public final class LanAddressPolicy {
    private LanAddressPolicy() {}

    private static Long ipv4(String address) {
        if (address == null) return null;
        // Limit -1 keeps empty trailing parts, so "1.2.3." fails the count.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) return null;
        long value = 0;
        for (String part : parts) {
            // Rejects leading zeros, signs and more than three digits, so parseInt cannot
            // overflow.
            if (!part.matches("0|[1-9][0-9]{0,2}")) return null;
            int octet = Integer.parseInt(part);
            if (octet > 255) return null;
            value = (value << 8) | octet;
        }
        return value;
    }

    public static boolean privateIpv4(String address) {
        Long value = ipv4(address);
        // Accepts 10/8, 192.168/16 and 172.16/12.
        return value != null && (value >>> 24 == 10 || value >>> 16 == 0xc0a8 || value >>> 20 == 0xac1);
    }

    /** Same private subnet, and the local address is neither the network nor the broadcast address. */
    public static boolean allowed(String localAddress, String targetAddress, int prefix) {
        Long local = ipv4(localAddress);
        Long target = ipv4(targetAddress);
        // These private checks reject null parses before unboxing. Prefixes 31 and 32 are refused.
        if (!privateIpv4(localAddress) || !privateIpv4(targetAddress) || prefix < 1 || prefix > 30) return false;
        // Example: prefix 24 gives mask 0xffffff00, so the last octet must be 1 to 254.
        long mask = 0xffffffffL << (32 - prefix) & 0xffffffffL;
        long host = local & ~mask & 0xffffffffL;
        return (local & mask) == (target & mask) && host != 0 && host != (~mask & 0xffffffffL);
    }

    /** Accepts only a UDP host candidate whose address is allowed for the target and prefix. */
    public static boolean allowedCandidate(String candidate, String targetAddress, int prefix) {
        if (candidate == null) return false;
        String[] fields = candidate.trim().split("\\s+");
        // Fields are foundation, component, transport, priority, address, port, "typ", type.
        return fields.length >= 8 && fields[0].startsWith("candidate:") && "udp".equalsIgnoreCase(fields[2])
            && "typ".equals(fields[6]) && "host".equals(fields[7]) && allowed(fields[4], targetAddress, prefix);
    }
}
