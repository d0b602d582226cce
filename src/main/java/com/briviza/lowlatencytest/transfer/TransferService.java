package com.briviza.lowlatencytest.transfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.briviza.lowlatencytest.Lang;
import com.briviza.lowlatencytest.R;
import com.briviza.lowlatencytest.secure.AndroidDevice;
import com.briviza.lowlatencytest.secure.SecureClient;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps file transfer going, in the foreground while it has work: finds the paired PC, connects,
 * runs TransferCore on the connection and connects again when it drops. TransferUi reads and sets
 * its static members.
 *
 * The PC is found by a UDP beacon on TransferCore.PORT (FindPlan): the phone asks
 * "SILA?" + a 16-byte nonce + the SHA-256 of its certificate, and its PC answers with the
 * HMAC-SHA256, under the pairing key, of "beacon" and the nonce. The pairing's addresses, the
 * typed address and, on a USB cable, the cable network's broadcast address are asked; an answer
 * over the cable wins (CablePath). A PC paired through its host names is tried there when it does
 * not answer at home.
 */
public final class TransferService extends Service {
    private static final String CHANNEL = "files";
    private static final int NOTE = 18;
    private static final long BEACON_MS = 1500, RETRY_MS = 2000;

    public static volatile TransferCore core;
    public static volatile SafStore store;
    /** Sending from the phone during a stream at full speed; kept under "fullSpeed". */
    public static volatile boolean fullSpeed;
    /** The PC address typed on the transfer screen, "" for none. */
    public static volatile String manualAddress = "";
    /** Transfer screens showing now. */
    public static volatile int watchers;
    public static volatile boolean viaCable, viaInternetNow;
    /** What the service is doing while not connected. */
    public static volatile String status = "Starting";

    private volatile boolean running;
    private TransferCore mine;
    private Thread worker;

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("transfer", Context.MODE_PRIVATE);
    }

    public static SecureClient.Pairing pairing(Context c) {
        return AndroidDevice.savedPairing(c);
    }

    /** True when no screen watches and no transfer is under way or waiting to continue. */
    public static boolean idle() {
        TransferCore c = core;
        if (watchers > 0) return false;
        if (c == null) return true;
        if (c.unfinished()) return false;
        for (TransferCore.Transfer t : c.list()) {
            if (t.state == TransferCore.State.RUNNING || t.state == TransferCore.State.PAUSED
                    || (t.state == TransferCore.State.WAITING && t.outgoing)) return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences p = prefs(this);
        SafStore s = new SafStore(this);
        if (p.contains("dest")) s.setDestination(Uri.parse(p.getString("dest", "")));
        else if (p.contains("destFolder")) s.setFolder(new File(p.getString("destFolder", "")));
        fullSpeed = p.getBoolean("fullSpeed", false);
        store = s;
        mine = new TransferCore(new File(getFilesDir(), "transfer"), Build.MODEL, s);
        mine.onChange = () -> { if (idle()) stopSelf(); };
        core = mine;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notes = getSystemService(NotificationManager.class);
        notes.createNotificationChannel(new NotificationChannel(CHANNEL, Lang.t("Sila Files"),
                NotificationManager.IMPORTANCE_LOW));
        Notification note = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_mark)
                .setContentTitle(Lang.t("Sila Files"))
                .setContentText(Lang.t("Send and receive files"))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTE, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTE, note);
        if (worker == null) {
            running = true;
            worker = new Thread(this::connectLoop, "transfer-service");
            worker.setDaemon(true);
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        mine.disconnect();
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connectLoop() {
        while (running) {
            SecureClient.Pairing p = pairing(this);
            try {
                if (p != null) session(p, AndroidDevice.load());
            } catch (Exception e) {
                status = "Not connected to your PC. Both must be on the same Wi-Fi with Sila Host open.";
            }
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Finds the PC, connects and runs the connection until it drops. */
    private void session(SecureClient.Pairing p, SecureClient.Keys keys) throws Exception {
        status = "Connecting to " + p.name;
        List<CablePath.Net> nets = new ArrayList<>();
        List<String> peers = new ArrayList<>();
        if (!p.lan.isEmpty()) peers.add(p.lan);
        peers.addAll(p.code.hosts());
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress a : i.getInterfaceAddresses()) {
                if (!(a.getAddress() instanceof Inet4Address)) continue;
                nets.add(new CablePath.Net(i.getName(), a.getAddress().getAddress(), a.getNetworkPrefixLength()));
                if (CablePath.cableName(i.getName()) && a.getBroadcast() != null) peers.add(a.getBroadcast().getHostAddress());
            }
        }
        byte[] found = CablePath.pick(nets, hunt(p, keys, peers, CablePath.present(nets)));
        List<String> hosts = new ArrayList<>();
        if (found != null) hosts.add(InetAddress.getByAddress(found).getHostAddress());
        else if (p.code.version == 2) hosts.addAll(p.code.hosts());
        for (String host : hosts) {
            if (found == null) status = "Connecting to your PC through the internet";
            Socket s;
            try {
                s = TransferCore.connect(host, TransferCore.PORT, keys, p.pin, 5000);
            } catch (Exception e) {
                continue;
            }
            if (!running) {
                s.close();
                return;
            }
            viaCable = found != null && CablePath.viaCable(nets, found);
            viaInternetNow = found == null;
            mine.viaCable = viaCable;
            try {
                mine.run(s);
            } finally {
                viaCable = false;
                viaInternetNow = false;
            }
            return;
        }
        status = found == null && !hosts.isEmpty()
                ? "Cannot reach your PC through the internet. On the PC, Sila Host must be open, with Away from home on in Security."
                : "Not connected to your PC. Both must be on the same Wi-Fi with Sila Host open.";
    }

    /** The beacon: the addresses of the PCs that answered as the paired one. */
    private static List<byte[]> hunt(SecureClient.Pairing p, SecureClient.Keys keys, List<String> peers,
                                     boolean cable) throws Exception {
        SecureClient.LanRoute route = SecureClient.lanRoute;
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        byte[] question = concat(TransferCore.ascii("SILA?"), nonce, TransferCore.sha(keys.certificate().getEncoded()));
        byte[] expect = TransferCore.hmac(TransferCore.unhex(p.code.key), TransferCore.ascii("beacon"), nonce);
        // After the first answer, a little longer for one over the cable.
        return FindPlan.ask(FindPlan.plan(peers, manualAddress, cable, route == null ? null : route::onThisWifi),
                TransferCore.PORT, question, expect, route == null ? null : route::bind, BEACON_MS,
                (replies, firstMs) -> System.currentTimeMillis() - firstMs > 200);
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] b : parts) n += b.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] b : parts) {
            System.arraycopy(b, 0, out, n, b.length);
            n += b.length;
        }
        return out;
    }
}
