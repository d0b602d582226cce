package com.briviza.lowlatencytest.session;

import android.net.Network;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the Wi-Fi link busy by sending a one-byte UDP packet to the host's
 * discard port every INTERVAL_MS, optionally bound to a given Network.
 */
final class WifiKeepAwake {
    /**
     * Ten milliseconds is about 100 one-byte packets a second.
     */
    static final long INTERVAL_MS = 10;
    static final int PORT = 9;

    private volatile InetAddress target;
    private volatile Network network;
    private volatile Thread thread;
    final AtomicLong sent = new AtomicLong(), failed = new AtomicLong();

    /** Sets the target and starts the sender thread if it isn't running. */
    synchronized void target(InetAddress a, Network net) {
        // Loopback and wildcard addresses are ignored, and a running sender keeps its previous
        // target.
        if (a == null || a.isLoopbackAddress() || a.isAnyLocalAddress()) return;
        target = a;
        network = net;
        if (thread != null) return; // running - next packets go to the new target
        Thread t = new Thread(this::run, "briviza-wifi-keepawake");
        t.setDaemon(true);
        thread = t;
        t.start();
        Log.i("BriviZaKeepAwake", "on, every " + INTERVAL_MS + " ms to " + a.getHostAddress());
    }

    synchronized void stop() {
        Thread t = thread;
        // Clearing thread ends the loop even if the interrupt lands during a send. A later target
        // call then starts a new thread.
        thread = null;
        if (t != null) t.interrupt();
    }

    boolean running() { return thread != null; }

    private void run() {
        byte[] blast = new byte[1];
        try (DatagramSocket socket = new DatagramSocket()) {
            // The network is read only once. A network passed in a later target call does not
            // rebind the running socket.
            Network net = network;
            if (net != null) {
                // If binding fails, packets go out by the default route.
                try { net.bindSocket(socket); } catch (Exception ignored) {}
            }
            // The loop exits once stop runs or another thread has replaced this one.
            while (thread == Thread.currentThread()) {
                InetAddress to = target;
                try {
                    socket.send(new DatagramPacket(blast, blast.length, to, PORT));
                    sent.incrementAndGet();
                } catch (Exception e) {
                    // A failed send is counted and the loop keeps going.
                    failed.incrementAndGet();
                }
                Thread.sleep(INTERVAL_MS);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w("BriviZaKeepAwake", "stopped: " + e);
        }
    }
}
