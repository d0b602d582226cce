/*
 * Runs DNS-SD browsing for the configured service type through NsdManager and turns its callbacks
 * into a host list pushed to one listener. Each start creates a fresh Run. The Run is both the
 * discovery listener and the per-search state: its own registry, a queue of services waiting to be
 * resolved, and the multicast lock. NsdManager callbacks are re-posted to the main looper, so all
 * registry and queue work happens on one thread. Each callback first checks that its Run is still
 * current, so results from a stopped search have no effect. Services are resolved one at a time,
 * and each resolve has a timeout.
 */
package com.briviza.lowlatencytest.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/** Host discovery over Android NsdManager, holding a Wi-Fi multicast lock while a search runs. */
public final class AndroidNsdHostDiscovery implements HostDiscovery {
    /**
     * Upper bound on one resolve. If neither resolve callback arrives in time, the entry becomes
     * RESOLUTION_FAILED and the queue moves on.
     */
    private static final long RESOLVE_TIMEOUT_MS = 10_000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NsdManager nsd;
    private final WifiManager wifi;
    /**
     * The active search, or null when stopped. Run.active() compares against this field, so
     * replacing or clearing it silences every older Run's callbacks.
     */
    private Run current;

    public AndroidNsdHostDiscovery(Context context) {
        Context app = context.getApplicationContext();
        nsd = app.getSystemService(NsdManager.class);
        wifi = app.getSystemService(WifiManager.class);
    }

    @Override public void start(Listener listener) {
        // Ending any earlier search first keeps at most one Run current, and releases its lock and
        // NSD registration before new ones are taken.
        stop();
        Run run = new Run(listener);
        // Must be set before publish, which only reports for the current Run.
        current = run;
        run.publish("Searching for PCs...");
        try {
            if (nsd == null) throw new IllegalStateException("NSD service unavailable");
            if (wifi != null) {
                run.multicast = wifi.createMulticastLock("BriviZa:Discovery");
                // Not reference-counted, so the single release in releaseMulticast frees it.
                run.multicast.setReferenceCounted(false);
                run.multicast.acquire();
            }
            nsd.discoverServices(DiscoveryConfig.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, run);
        } catch (RuntimeException failure) {
            run.publish("Discovery unavailable: " + failure.getClass().getSimpleName() + ". Manual address remains available.");
            // stop clears current, so anything this Run publishes afterwards is dropped; the
            // failure text above is the last status reported.
            stop();
        }
    }

    @Override public void stop() {
        Run run = current;
        if (run == null) return;
        current = null;
        run.queue.clear();
        // The Run is the token for its resolve timeouts, so this cancels a pending timeout.
        // Plainly posted callbacks still run, but they fail the active() check.
        main.removeCallbacksAndMessages(run);
        try { if (nsd != null) nsd.stopServiceDiscovery(run); } catch (RuntimeException ignored) {}
        run.releaseMulticast();
    }

    /**
     * Appends a missing trailing dot and compares case-insensitively, so "_BRIVIZA._tcp" matches
     * the configured type; null never matches.
     */
    private static boolean sameType(String found) {
        if (found == null) return false;
        String a = found.endsWith(".") ? found : found + ".";
        return a.equalsIgnoreCase(DiscoveryConfig.SERVICE_TYPE);
    }

    private final class Run implements NsdManager.DiscoveryListener {
        final Listener listener;
        final HostRegistry registry = new HostRegistry();
        final ArrayDeque<Pending> queue = new ArrayDeque<>();
        WifiManager.MulticastLock multicast;
        Pending resolving;
        String status = "Searching for PCs...";

        Run(Listener listener) { this.listener = listener; }
        boolean active() { return current == this; }
        void publish(String message) {
            if (!active()) return;
            status = message;
            listener.onHostsChanged(registry.snapshot(), status);
        }
        void releaseMulticast() {
            try { if (multicast != null && multicast.isHeld()) multicast.release(); }
            catch (RuntimeException failure) { Log.w("BriviZa", "Multicast release failed", failure); }
        }

        @Override public void onDiscoveryStarted(String serviceType) {
            main.post(() -> publish("Searching for PCs..."));
        }
        @Override public void onServiceFound(NsdServiceInfo service) {
            main.post(() -> {
                if (!active() || !sameType(service.getServiceType())) return;
                String key = service.getServiceName();
                HostInfo old = registry.get(key);
                // A service already resolved or being resolved is not queued again. One that
                // failed or was lost gets a fresh RESOLVING entry and another try.
                if (old != null && (old.availability == HostInfo.Availability.AVAILABLE || old.availability == HostInfo.Availability.RESOLVING)) return;
                // Until it is resolved, the service name stands in as display name, with no
                // address and port 0, so canOpenSession is false.
                HostInfo found = new HostInfo(key, null, 0, key, System.currentTimeMillis(), HostInfo.Availability.RESOLVING);
                registry.upsert(found);
                queue.add(new Pending(service, found));
                publish(status);
                resolveNext();
            });
        }
        @Override public void onServiceLost(NsdServiceInfo service) {
            // lost swaps in a new UNAVAILABLE object, so any Pending still queued for this name
            // fails the identity check in resolveNext and is skipped.
            main.post(() -> { if (active()) { registry.lost(service.getServiceName()); publish(status); }});
        }
        @Override public void onDiscoveryStopped(String serviceType) {
            main.post(() -> {
                // A stale Run releases only its own lock and must not touch the current search.
                if (!active()) { releaseMulticast(); return; }
                for (HostInfo info : registry.snapshot()) {
                    registry.lost(info.serviceName);
                }
                publish("Discovery stopped. Return to Home to retry; manual address is available.");
                AndroidNsdHostDiscovery.this.stop();
            });
        }
        @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            main.post(() -> {
                if (!active()) { releaseMulticast(); return; }
                publish("Discovery failed (" + errorCode + "). Manual address is available.");
                AndroidNsdHostDiscovery.this.stop();
            });
        }
        @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            main.post(() -> { releaseMulticast(); if (active()) { publish("Discovery stop failed (" + errorCode + ")."); AndroidNsdHostDiscovery.this.stop(); }});
        }

        void resolveNext() {
            if (!active() || resolving != null) return;
            Pending next = queue.poll();
            if (next == null) return;
            // The registry entry was replaced after this Pending was queued, so the Pending is
            // stale; try the next one.
            if (registry.get(next.observed.serviceName) != next.observed) { resolveNext(); return; }
            resolving = next;
            // The timeout ends the resolve as a failure. If the resolve already finished,
            // resolving no longer equals next and finish ignores it.
            Runnable timeout = () -> finish(next, null);
            // Tagged with this Run so that stop's removeCallbacksAndMessages(run) can drop it.
            main.postAtTime(timeout, this, SystemClock.uptimeMillis() + RESOLVE_TIMEOUT_MS);
            try {
                nsd.resolveService(next.service, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo service, int errorCode) {
                        main.post(() -> { main.removeCallbacks(timeout); finish(next, null); });
                    }
                    @Override public void onServiceResolved(NsdServiceInfo service) {
                        main.post(() -> { main.removeCallbacks(timeout); finish(next, service); });
                    }
                });
            } catch (RuntimeException failure) {
                main.removeCallbacks(timeout);
                finish(next, null);
            }
        }
        void finish(Pending pending, NsdServiceInfo resolved) {
            // Each Pending finishes at most once; a late timeout or callback finds resolving
            // changed and returns.
            if (!active() || resolving != pending) return;
            resolving = null;
            HostInfo old = pending.observed;
            if (registry.get(old.serviceName) != old) { resolveNext(); return; }
            String address = resolved != null && resolved.getHost() != null
                    ? resolved.getHost().getHostAddress() : null;
            int port = resolved == null ? 0 : resolved.getPort();
            boolean resolution = address != null && port > 0 && port <= 65535;
            String name = old.displayName;
            if (resolution) {
                // The TXT attribute "device" supplies the display name with control characters
                // stripped; a name left blank falls back to the service name.
                byte[] bytes = resolved.getAttributes().get("device");
                if (bytes != null && bytes.length > 0) {
                    name = new String(bytes, StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}]", "");
                    if (name.trim().isEmpty()) name = old.displayName;
                }
            }
            HostInfo updated = new HostInfo(name, address, port, old.serviceName,
                    System.currentTimeMillis(), resolution ? HostInfo.Availability.AVAILABLE : HostInfo.Availability.RESOLUTION_FAILED);
            registry.upsert(updated);
            publish(status);
            // Starts the next queued resolve; this chain keeps one resolve in flight at a time.
            resolveNext();
        }
    }

    private static final class Pending {
        final NsdServiceInfo service;
        final HostInfo observed;
        Pending(NsdServiceInfo service, HostInfo observed) { this.service = service; this.observed = observed; }
    }
}
