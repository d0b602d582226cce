/*
 * Gathers the device's network and Wi-Fi state, the Wi-Fi lock controller's state and basic device
 * facts into an ordered map of labelled rows for DiagnosticsFormatter.format. collect first seeds
 * every network row with null, so the labels keep a fixed order and unanswered rows print as
 * Unavailable. It then fills them from ConnectivityManager, the Wi-Fi network's link properties
 * and a WifiInfo. All network queries share one try block, so a failure partway keeps the earlier
 * rows and adds a warning row, while the controller and device rows are added after it.
 */
package com.briviza.lowlatencytest.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.briviza.lowlatencytest.wifi.LowLatencyWifiController;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NetworkDiagnosticsCollector {
    private final ConnectivityManager connectivity;
    private final WifiManager wifi;

    /**
     * Uses the application context so the collector doesn't keep the passed-in context; either
     * service may come back null, and collect checks both.
     */
    public NetworkDiagnosticsCollector(Context context) {
        Context app = context.getApplicationContext();
        connectivity = app.getSystemService(ConnectivityManager.class);
        wifi = app.getSystemService(WifiManager.class);
    }

    /**
     * refreshRateHz may be null; controller is called without a check and must be non-null.
     */
    public Map<String, Object> collect(LowLatencyWifiController controller, Float refreshRateHz) {
        Map<String, Object> rows = new LinkedHashMap<>();
        for (String key : new String[]{
                "Active network type", "Active IPv4 address", "Wi-Fi connected",
                "Wi-Fi IPv4 address", "Wi-Fi standard", "Wi-Fi frequency / band",
                "RX link speed", "TX link speed", "RSSI", "Local Wi-Fi gateway",
                "Active DNS addresses", "Active network metered", "Active network validated"
        }) {
            // Seeding with null fixes the row order in the LinkedHashMap, because later puts
            // replace values without moving their keys.
            rows.put(key, null);
        }

        try {
            if (connectivity != null) {
                Network active = connectivity.getActiveNetwork();
                NetworkCapabilities activeCaps = connectivity.getNetworkCapabilities(active);
                LinkProperties activeLink = connectivity.getLinkProperties(active);
                // Missing capabilities for the active network are reported as None.
                rows.put("Active network type", activeCaps == null ? "None" : networkType(activeCaps));
                rows.put("Active IPv4 address", ipv4(activeLink));
                if (activeCaps != null) {
                    // Metered is the inverse of NOT_METERED, so a network that lacks that
                    // capability counts as metered.
                    rows.put("Active network metered",
                            !activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                    rows.put("Active network validated",
                            activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                }
                if (activeLink != null) rows.put("Active DNS addresses", addresses(activeLink.getDnsServers()));

                Network wifiNetwork = null;
                NetworkCapabilities wifiCaps = null;
                // Chooses a non-VPN Wi-Fi network and prefers the active one: the loop keeps the
                // last match unless it reaches the active network and stops there. For example,
                // with [wifiA, wifiB] and wifiA active the result is wifiA; with no active Wi-Fi
                // it is wifiB.
                for (Network candidate : connectivity.getAllNetworks()) {
                    NetworkCapabilities caps = connectivity.getNetworkCapabilities(candidate);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        wifiNetwork = candidate;
                        wifiCaps = caps;
                        if (candidate.equals(active)) break;
                    }
                }
                rows.put("Wi-Fi connected", wifiNetwork != null);
                LinkProperties wifiLink = connectivity.getLinkProperties(wifiNetwork);
                // ipv4 returns null for missing link properties, so the row stays Unavailable.
                rows.put("Wi-Fi IPv4 address", ipv4(wifiLink));
                if (wifiLink != null) {
                    for (RouteInfo route : wifiLink.getRoutes()) {
                        // Below API 29 (Q) hasGateway is not called, so any default route with an
                        // IPv4 gateway is accepted; from Q on, the route must also report a
                        // gateway. Only the first matching route is shown.
                        if (route.isDefaultRoute() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || route.hasGateway())
                                && route.getGateway() instanceof Inet4Address) {
                            rows.put("Local Wi-Fi gateway", route.getGateway().getHostAddress());
                            break;
                        }
                    }
                }
                if (wifiNetwork != null) {
                    WifiInfo info = null;
                    // From API 29 the Wi-Fi capabilities may carry the WifiInfo; otherwise the
                    // code falls back to WifiManager.getConnectionInfo.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && wifiCaps.getTransportInfo() instanceof WifiInfo) {
                        info = (WifiInfo) wifiCaps.getTransportInfo();
                    }
                    if (info == null && wifi != null) info = wifi.getConnectionInfo();
                    if (info != null) addWifiInfo(rows, info);
                }
            }
        } catch (RuntimeException e) {
            // Report the failure and keep the rows collected so far.
            rows.put("Network collection warning", e.getClass().getSimpleName());
        }

        // These rows sit outside the try block, so they appear even when network collection fails.
        rows.put("Low-latency requested", controller.isRequested());
        rows.put("WifiLock held", controller.isHeld());
        rows.put("Activity foreground (resumed)", controller.isForeground());
        rows.put("Wi-Fi lock warning", controller.error());
        rows.put("Android version", Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT);
        rows.put("Device", Build.MANUFACTURER + " / " + Build.MODEL);
        rows.put("Display refresh rate", refreshRateHz == null ? null : refreshRateHz + " Hz");
        return rows;
    }

    @SuppressWarnings("deprecation")
    private static void addWifiInfo(Map<String, Object> rows, WifiInfo info) {
        // getWifiStandard is called only from API 30 (R); below that the row stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rows.put("Wi-Fi standard", standard(info.getWifiStandard()));
        }
        int frequency = info.getFrequency();
        // A zero or negative frequency means none was reported, so the row stays null.
        if (frequency > 0) {
            // Maps MHz to a band by range; for example, 5180 falls in 4900 to 5924 and gives "5
            // GHz", while 3650 matches no range and gives "band unavailable".
            String band = frequency >= 5925 && frequency <= 7125 ? "6 GHz"
                    : frequency >= 4900 && frequency < 5925 ? "5 GHz"
                    : frequency >= 2400 && frequency <= 2500 ? "2.4 GHz"
                    : frequency >= 57000 && frequency <= 71000 ? "60 GHz" : "band unavailable";
            rows.put("Wi-Fi frequency / band", frequency + " MHz / " + band);
        }
        // A non-positive speed is treated as unknown and leaves the row null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.getRxLinkSpeedMbps() > 0) {
            rows.put("RX link speed", info.getRxLinkSpeedMbps() + " Mbps");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.getTxLinkSpeedMbps() > 0) {
            rows.put("TX link speed", info.getTxLinkSpeedMbps() + " Mbps");
        }
        // Only readings strictly between -127 and 0 are shown, so -55 becomes "-55 dBm", while
        // -127 or any non-negative reading leaves the row null.
        if (info.getRssi() > -127 && info.getRssi() < 0) rows.put("RSSI", info.getRssi() + " dBm");
    }

    private static String standard(int standard) {
        switch (standard) {
            case ScanResult.WIFI_STANDARD_LEGACY: return "Legacy";
            case ScanResult.WIFI_STANDARD_11N: return "802.11n / Wi-Fi 4";
            case ScanResult.WIFI_STANDARD_11AC: return "802.11ac / Wi-Fi 5";
            case ScanResult.WIFI_STANDARD_11AX: return "802.11ax / Wi-Fi 6";
            case ScanResult.WIFI_STANDARD_11AD: return "802.11ad / WiGig";
            case ScanResult.WIFI_STANDARD_11BE: return "802.11be / Wi-Fi 7";
            // Unrecognised standards map to null, which prints as Unavailable.
            default: return null;
        }
    }

    /**
     * Lists every transport the network carries, so Wi-Fi plus VPN gives "Wi-Fi, VPN", and a
     * network with none of these five gives "Other".
     */
    private static String networkType(NetworkCapabilities capabilities) {
        List<String> values = new ArrayList<>();
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) values.add("Wi-Fi");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) values.add("Cellular");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) values.add("Ethernet");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) values.add("VPN");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) values.add("Bluetooth");
        return values.isEmpty() ? "Other" : String.join(", ", values);
    }

    /**
     * Joins all IPv4 addresses on the link and skips the rest; returns null when the link is null
     * or has no IPv4 address.
     */
    private static String ipv4(LinkProperties link) {
        if (link == null) return null;
        List<String> values = new ArrayList<>();
        for (LinkAddress address : link.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                values.add(address.getAddress().getHostAddress());
            }
        }
        return values.isEmpty() ? null : String.join(", ", values);
    }

    private static String addresses(List<InetAddress> addresses) {
        List<String> values = new ArrayList<>();
        for (InetAddress address : addresses) values.add(address.getHostAddress());
        // An empty DNS list also maps to null.
        return values.isEmpty() ? null : String.join(", ", values);
    }
}
