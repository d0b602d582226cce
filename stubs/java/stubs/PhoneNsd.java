package stubs;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Stands in for the phone's network service discovery (Android's NsdManager, a Robolectric shadow
 * named in src/test/resources/robolectric.properties): browses and resolves DNS-SD services with
 * JmDNS on the phone's address on the home Wi-Fi stand-in (-Dphone.address), so services that are
 * announced there, such as the PC stand-in's, reach the app. It finds them only while the phone is
 * on that Wi-Fi (HomeWifi.join); a search started on mobile data finds none. Its callbacks come
 * from JmDNS's threads, as NsdManager's come from its own.
 */
@Implements(NsdManager.class)
public class PhoneNsd extends ShadowNsdManager {
    private final Map<NsdManager.DiscoveryListener, JmDNS> searches = new ConcurrentHashMap<>();
    private final Map<NsdManager.DiscoveryListener, String> types = new ConcurrentHashMap<>();
    private volatile JmDNS last;

    /**
     * The protocol argument is ignored, and a listener already searching is taken again.
     * NsdManager instead throws IllegalArgumentException for a protocol other than DNS-SD and for
     * a listener already in use.
     */
    @Implementation
    @Override
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        types.put(listener, type);
        if (!onWifi()) {
            listener.onDiscoveryStarted(type);
            return;
        }
        new Thread(() -> {
            try {
                JmDNS mdns = JmDNS.create(InetAddress.getByName(
                        System.getProperty("phone.address", "10.203.77.1/24").split("/")[0]),
                        "phone-" + ProcessHandle.current().pid());
                searches.put(listener, mdns);
                last = mdns;
                listener.onDiscoveryStarted(type);
                mdns.addServiceListener(type + "local.", new ServiceListener() {
                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        listener.onServiceFound(service(event.getName(), type));
                    }

                    @Override
                    public void serviceRemoved(ServiceEvent event) {
                        listener.onServiceLost(service(event.getName(), type));
                    }

                    @Override
                    public void serviceResolved(ServiceEvent event) {}
                });
            } catch (Exception e) {
                listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        }, "nsd-discovery").start();
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        String type = types.remove(listener);
        // A listener with no search behind it is silently ignored here, where NsdManager throws
        // IllegalArgumentException for a listener it does not know.
        if (type == null) return;
        JmDNS mdns = searches.remove(listener);
        new Thread(() -> {
            try {
                if (mdns != null) mdns.close();
            } catch (Exception ignored) {
                // Closed already.
            }
            listener.onDiscoveryStopped(type);
        }, "nsd-stop").start();
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        // Resolving goes through the JmDNS of whichever search started last, so it fails when no
        // search has run. NsdManager resolves a service without needing a search.
        JmDNS mdns = last;
        new Thread(() -> {
            String type = service.getServiceType().endsWith(".") ? service.getServiceType() : service.getServiceType() + ".";
            ServiceInfo found = mdns == null ? null : mdns.getServiceInfo(type + "local.", service.getServiceName(), 5000);
            if (found == null || found.getInet4Addresses().length == 0) {
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
                return;
            }
            NsdServiceInfo resolved = service(service.getServiceName(), service.getServiceType());
            resolved.setHost(found.getInet4Addresses()[0]);
            resolved.setPort(found.getPort());
            for (Enumeration<String> names = found.getPropertyNames(); names.hasMoreElements(); ) {
                String name = names.nextElement();
                byte[] value = found.getPropertyBytes(name);
                resolved.setAttribute(name, value == null ? null : new String(value, StandardCharsets.UTF_8));
            }
            listener.onServiceResolved(resolved);
        }, "nsd-resolve").start();
    }

    private static boolean onWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }
}
