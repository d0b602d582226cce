/*
 * Turns a typed host and port into a MANUAL HostInfo. The service name "manual:host:port" keeps
 * such entries apart from discovered ones in a registry.
 */
package com.briviza.lowlatencytest.discovery;

/** Strict host/port fallback allowing only an IP or hostname, never a URL fragment. */
public final class ManualHostParser {
    private ManualHostParser() {}

    public static HostInfo parse(String rawHost, String rawPort, long nowMillis) {
        String host = rawHost.trim();
        // A bracketed form such as [fe80::1] is unwrapped to fe80::1 before the checks.
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        if (host.isEmpty() || host.contains("/") || host.contains("://") || host.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("Enter an IP address or hostname, without a URL or path.");
        }
        int port;
        try { port = Integer.parseInt(rawPort.trim()); }
        catch (NumberFormatException ignored) { throw new IllegalArgumentException("Enter a port from 1 to 65535."); }
        if (port < 1 || port > 65535) throw new IllegalArgumentException("Enter a port from 1 to 65535.");
        return new HostInfo(host, host, port, "manual:" + host + ":" + port,
                nowMillis, HostInfo.Availability.MANUAL);
    }
}
