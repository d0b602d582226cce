/*
 * Holds the DNS-SD service type that discovery browses for, trailing dot included.
 */
package com.briviza.lowlatencytest.discovery;

/** mDNS/DNS-SD discovery constants. */
public final class DiscoveryConfig {
    public static final String SERVICE_TYPE = "_briviza._tcp.";

    private DiscoveryConfig() {}
}
