/*
 * Contract for a host search: start begins sending host lists and status text to a listener, and
 * stop ends it.
 */
package com.briviza.lowlatencytest.discovery;

import java.util.List;

/** Discovers streaming hosts and reports the current host list to a listener. */
public interface HostDiscovery {
    interface Listener { void onHostsChanged(List<HostInfo> hosts, String status); }
    void start(Listener listener);
    void stop();
}
