/*
 * Immutable description of one host, found by discovery or entered by hand. A change of
 * availability produces a new copy rather than a mutation.
 */
package com.briviza.lowlatencytest.discovery;

/** Immutable host description. latencyMs is intentionally left empty by discovery. */
public final class HostInfo {
    public final String displayName;
    public final String address;
    public final int port;
    public final String serviceName;
    public final long lastSeenEpochMillis;
    public final Availability availability;
    /**
     * Always null, because the constructor takes no latency.
     */
    public final Double latencyMs;

    public HostInfo(String displayName, String address, int port, String serviceName,
                    long lastSeenEpochMillis, Availability availability) {
        this.displayName = displayName;
        this.address = address;
        this.port = port;
        this.serviceName = serviceName;
        this.lastSeenEpochMillis = lastSeenEpochMillis;
        this.availability = availability;
        this.latencyMs = null;
    }

    /**
     * Only manual or resolved hosts with a non-blank address and a port from 1 to 65535 qualify.
     * RESOLVING entries have port 0 and fail.
     */
    public boolean canOpenSession() {
        return (availability == Availability.AVAILABLE || availability == Availability.MANUAL)
                && address != null && !address.trim().isEmpty() && port > 0 && port <= 65535;
    }

    /**
     * Keeps address, port and last-seen time, and changes only the availability.
     */
    public HostInfo unavailable() {
        return new HostInfo(displayName, address, port, serviceName, lastSeenEpochMillis, Availability.UNAVAILABLE);
    }

    public enum Availability { RESOLVING, AVAILABLE, RESOLUTION_FAILED, UNAVAILABLE, MANUAL }
}
