/*
 * Per-search host table in which every change replaces the entry under its service name, so
 * callers can spot a stale entry by object identity.
 */
package com.briviza.lowlatencytest.discovery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Insertion-ordered in-memory host table keyed by service name. */
public final class HostRegistry {
    private final Map<String, HostInfo> hosts = new LinkedHashMap<>();
    public void upsert(HostInfo host) { hosts.put(host.serviceName, host); }
    public HostInfo get(String serviceName) { return hosts.get(serviceName); }
    public void lost(String serviceName) {
        HostInfo old = hosts.get(serviceName);
        // Unknown names are ignored. A known name gets an UNAVAILABLE copy and keeps its position
        // in iteration order.
        if (old != null) hosts.put(serviceName, old.unavailable());
    }
    public void clear() { hosts.clear(); }
    /**
     * Returns a copy, so callers can iterate while the table changes.
     */
    public List<HostInfo> snapshot() { return new ArrayList<>(hosts.values()); }
}
