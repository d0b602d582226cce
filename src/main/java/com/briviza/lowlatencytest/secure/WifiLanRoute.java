/*
 * Finds the Wi-Fi network whose IPv4 subnet contains a peer address and binds stream or datagram
 * sockets to it. wifiFor does the matching and backs onThisWifi and both bind methods. wifiAddress
 * reports the phone's own first IPv4 Wi-Fi address. The only state is the ConnectivityManager;
 * when it is null, no peer matches and the address is empty.
 */
package com.briviza.lowlatencytest.secure;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.briviza.lowlatencytest.transfer.CablePath;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Binds sockets to the Wi-Fi network whose IPv4 subnet holds the peer, so
 * traffic to the peer does not leave through another active network.
 */
public final class WifiLanRoute implements SecureClient.LanRoute {
    private final ConnectivityManager cm;

    public WifiLanRoute(Context ctx) {
        // getSystemService can return null, so every method checks cm before using it.
        this.cm = ctx.getSystemService(ConnectivityManager.class);
    }

    /** The Wi-Fi Network whose IPv4 subnet covers {@code host}, or null. */
    private Network wifiFor(String host) {
        if (cm == null) return null;
        byte[] hostBytes;
        try {
            // A literal address is parsed without a lookup, while an unknown name throws
            // UnknownHostException, an IOException, and leads to null.
            java.net.InetAddress h = java.net.InetAddress.getByName(host);
            // IPv6 peers never match, so they get no binding.
            if (!(h instanceof java.net.Inet4Address)) return null;
            hostBytes = h.getAddress();
        } catch (IOException e) {
            return null;
        }
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            LinkProperties lp = cm.getLinkProperties(n);
            if (caps == null || lp == null) continue;
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            // Returns the first Wi-Fi network that has an IPv4 link address which
            // CablePath.sameSubnet, given that address's prefix length, reports as sharing a
            // subnet with the host.
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (!(la.getAddress() instanceof java.net.Inet4Address)) continue;
                if (CablePath.sameSubnet(la.getAddress().getAddress(),
                        hostBytes, la.getPrefixLength())) {
                    return n;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onThisWifi(String peerIp) { return wifiFor(peerIp) != null; }

    @Override
    public void bind(Socket socket, String peerIp) throws IOException {
        Network n = wifiFor(peerIp);
        // With no match the socket stays unbound and follows the system's default network.
        if (n != null) n.bindSocket(socket);
    }

    @Override
    public String wifiAddress() {
        if (cm == null) return "";
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            LinkProperties lp = cm.getLinkProperties(n);
            if (caps == null || lp == null) continue;
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            for (LinkAddress la : lp.getLinkAddresses()) {
                // Returns the first IPv4 address found, in network order and then address order;
                // an empty string means there is none.
                if (la.getAddress() instanceof java.net.Inet4Address) {
                    return la.getAddress().getHostAddress();
                }
            }
        }
        return "";
    }

    @Override
    public void bind(DatagramSocket socket, String peerIp) throws IOException {
        Network n = wifiFor(peerIp);
        if (n != null) n.bindSocket(socket);
    }
}
