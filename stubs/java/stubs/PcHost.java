package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the PC host program: the PC side of the phone's pairing and status protocol (see
 * SecureClient), over TLS 1.3 with its own EC certificate, made at start. It prints its pairing
 * link (v1: its address, port, certificate SHA-256 and a fresh one-time key) and a home-network
 * connect link, takes pairings (approving as --approve says: yes, no, or ask its console),
 * remembers the phones it paired by their certificates while it runs, and answers status with
 * the state it is in. Its signalling (PcSignal) runs as plain WebSocket on the signal port, which
 * it announces on the network as a _briviza._tcp. service, and as wss on the pairing port for the
 * phones it paired (a first line "GET /ws/key" tells it from the line protocol). Its TURN relay is
 * Debian's coturn, started at the link's turnPort with the link's user and password. With
 * --internet it also answers on its address on the internet stand-in, as its host names (--hosts:
 * the main one, then up to three alternates), with a certificate for them signed by the stand-in
 * authority that the build makes, and prints a v2 pairing link naming them and the STUN server
 * --stun, which Debian's coturn serves at its internet address. Phones paired either way count for
 * both.
 *
 * Usage: PcHost [--address A] [--port P] [--name N] [--approve yes|no|ask] [--signal-port S]
 *               [--password W] [--internet A] [--hosts H[,alternate...]] [--stun host:port]
 *               [--share FOLDER] [--inbox FOLDER] (the file transfer, PcFiles)
 * Console: approve | refuse | sharing [program] | not-sharing (also ends the streams) | busy [by]
 *          | starting | not-now | remove (forget every phone) | link (a fresh pairing link)
 *          | password W (a new password: ends the sessions' sign-ins) | unblock (forget wrong tries)
 *          | offer NAME (a shared file) | internet off|on (sign-ins through the host names refused or not)
 *          | program front|away|min | screen lost|ok (notices on the stream)
 *          | rights [mouse,keyboard,controller,files] (those on, the rest off) | loss P (drop P% of the
 *          streams' packets; 0: none) | stall (the picture stalls until the phone asks for a keyframe)
 *          | input mouse|touch|typing|gamepad on|off (off: refused) | rumble LARGE SMALL (the phones'
 *          gamepads, 0 to 255 each)
 */
public final class PcHost {
    private final String address;
    private final int port;
    private final int signalPort;
    private final String name;
    private final String approve;
    private final String internet;
    private final String[] hosts;
    private final String stun;
    private final KeyStore identity = KeyStore.getInstance("PKCS12");
    private final KeyStore internetIdentity = KeyStore.getInstance("PKCS12");
    private final X509Certificate cert;
    private final String hostId;
    /** The paired phones' certificate SHA-256, each with the key it paired with. */
    private final Map<String, String> phones = new ConcurrentHashMap<>();
    private final String turnPass;
    private final PcSignal signal;
    private final BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String state = "SHARING";
    private PcFiles files;
    /** The key of the link shown now; null once a phone has used it. */
    private byte[] key;

    private PcHost(String address, int port, int signalPort, String name, String approve, String internet,
                   String[] hosts, String stun, String password) throws Exception {
        this.address = address;
        this.port = port;
        this.signalPort = signalPort;
        this.name = name;
        this.approve = approve;
        this.internet = internet;
        this.hosts = hosts;
        this.stun = stun;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = gen.generateKeyPair();
        X500Principal subject = new X500Principal("CN=PC host stand-in");
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(random.nextInt(Integer.MAX_VALUE)), new Date(System.currentTimeMillis() - 86_400_000L),
                new Date(System.currentTimeMillis() + 3650L * 86_400_000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        identity.load(null, null);
        identity.setKeyEntry("pc", pair.getPrivate(), new char[0], new Certificate[]{cert});
        hostId = sha256(cert).substring(0, 16);
        byte[] turn = new byte[16];
        random.nextBytes(turn);
        turnPass = hex(turn);
        signal = new PcSignal(address, signalPort, password);
        internetIdentity.load(null, null);
        if (internet != null) nameCertificate(gen.generateKeyPair());
    }

    /** The internet identity: a certificate for the host names, signed by the authority in target/authority. */
    private void nameCertificate(KeyPair named) throws Exception {
        KeyStore authority = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/authority/authority.p12")) {
            authority.load(in, "standin".toCharArray());
        }
        X509Certificate root = (X509Certificate) authority.getCertificate("authority");
        GeneralName[] names = Arrays.stream(hosts).map(h -> new GeneralName(GeneralName.dNSName, h)).toArray(GeneralName[]::new);
        X509Certificate leaf = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(root.getSubjectX500Principal(), BigInteger.valueOf(random.nextInt(Integer.MAX_VALUE)),
                        new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 3650L * 86_400_000L),
                        new X500Principal("CN=" + hosts[0]), named.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names))
                        .build(new JcaContentSignerBuilder("SHA256withECDSA")
                                .build((PrivateKey) authority.getKey("authority", "standin".toCharArray()))));
        internetIdentity.setKeyEntry("pc", named.getPrivate(), new char[0], new Certificate[]{leaf, root});
    }

    public static void main(String[] args) throws Exception {
        String address = "127.0.0.1", name = "Office PC", approve = "yes", internet = null, password = null;
        String hosts = "pc.example.net,pc2.example.net", stun = "stun.example.net:3478";
        int port = 47800, signalPort = 47900;
        PcFiles files = new PcFiles();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address": address = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--name": name = args[i + 1]; break;
                case "--approve": approve = args[i + 1]; break;
                case "--signal-port": signalPort = Integer.parseInt(args[i + 1]); break;
                case "--password": password = args[i + 1]; break;
                case "--internet": internet = args[i + 1]; break;
                case "--hosts": hosts = args[i + 1]; break;
                case "--stun": stun = args[i + 1]; break;
                case "--share": files.share = new File(args[i + 1]); break;
                case "--inbox": files.inbox = new File(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        PcHost host = new PcHost(address, port, signalPort, name, approve, internet, hosts.split(","), stun, password);
        host.files = files;
        files.start(address, name, host.identity, host.phones.keySet());
        host.signal.start();
        Process turn = new ProcessBuilder("turnserver", "-n", "--listening-ip=" + address, "--relay-ip=" + address,
                "--listening-port=" + (port + 1), "--lt-cred-mech", "--realm=sila", "--user=phone:" + host.turnPass,
                "--no-tls", "--no-dtls", "--no-cli", "--pidfile=/dev/null", "--log-file=stdout")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(turn::destroy));
        if (internet != null) {
            Process stunServer = new ProcessBuilder("turnserver", "-n", "--stun-only", "--listening-ip=" + internet,
                    "--listening-port=" + stun.substring(stun.lastIndexOf(':') + 1), "--no-tls", "--no-dtls", "--no-cli",
                    "--pidfile=/dev/null", "--log-file=stdout")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stunServer::destroy));
        }
        JmDNS mdns = JmDNS.create(InetAddress.getByName(address), "pc-" + address.replace('.', '-'));
        mdns.registerService(ServiceInfo.create("_briviza._tcp.local.", name, signalPort, 0, 0,
                Collections.singletonMap("device", name)));
        Thread server = new Thread(() -> host.serve(host.address, host.identity), "pc-host");
        server.start();
        if (internet != null) new Thread(() -> host.serve(host.internet, host.internetIdentity), "pc-host-internet").start();
        host.freshLink();
        host.console();
        // Without a console it goes on serving in its last state.
        server.join();
    }

    private synchronized void freshLink() {
        key = new byte[32];
        random.nextBytes(key);
        System.out.println("Pairing link: briviza://pair?v=1&host=" + address + "&port=" + port + "&fp=" + sha256(cert)
                + "&key=" + hex(key) + "&turnPort=" + (port + 1) + "&turnUser=phone&turnPass=" + turnPass
                + "&name=" + name.replace(" ", "%20"));
        if (internet != null) {
            System.out.println("Pairing link v2: briviza://pair?v=2&host=" + hosts[0] + "&port=" + port + "&key=" + hex(key)
                    + "&stun=" + stun + "&name=" + name.replace(" ", "%20")
                    + (hosts.length > 1 ? "&alt=" + String.join(",", Arrays.copyOfRange(hosts, 1, hosts.length)) : ""));
        }
        System.out.println("Connect link: briviza://connect?host=" + address + "&port=" + signalPort
                + "&name=PC-Stream-Live-Desktop");
    }

    private void console() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] cmd = line.trim().split(" ", 2);
            String rest = cmd.length > 1 ? " " + cmd[1] : "";
            switch (cmd[0]) {
                case "approve": answers.offer(true); break;
                case "refuse": answers.offer(false); break;
                case "sharing": state = "SHARING" + rest; break;
                case "busy": state = "BUSY" + rest; break;
                case "password": signal.password(rest.trim()); break;
                case "unblock": signal.unblock(); break;
                case "not-sharing": case "starting": case "not-now":
                    if (cmd[0].equals("not-sharing")) signal.stopAll();
                    state = cmd[0].toUpperCase().replace('-', '_');
                    break;
                case "remove": phones.clear(); break;
                case "link": freshLink(); break;
                case "offer": files.offer(rest.trim()); break;
                case "internet": signal.internet(rest.trim().equals("on")); break;
                case "program": case "screen": signal.tell("{\"" + cmd[0] + "\":\"" + rest.trim() + "\"}"); break;
                case "rights": signal.rights(rest); break;
                case "loss": signal.loss(Integer.parseInt(rest.trim())); break;
                case "stall": signal.stall(); break;
                case "input": signal.input(cmd[1].split(" ")[0], cmd[1].endsWith(" on")); break;
                case "rumble": signal.tell("{\"rumble\":{\"l\":" + cmd[1].split(" ")[0] + ",\"s\":" + cmd[1].split(" ")[1] + "}}"); break;
                case "": continue;
                default: System.out.println("Unknown command " + cmd[0]); continue;
            }
            System.out.println("Done: " + line.trim());
        }
    }

    /**
     * TLS 1.3 as the PC with this identity. Any phone may knock; a phone counts once its certificate is
     * among those paired, which each server checks after the handshake.
     */
    static SSLContext tls(KeyStore identity) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(identity, new char[0]);
        TrustManager anyPhone = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        tls.init(keys.getKeyManagers(), new TrustManager[]{anyPhone}, null);
        return tls;
    }

    private void serve(String address, KeyStore identity) {
        try {
            SSLServerSocket server = (SSLServerSocket) tls(identity).getServerSocketFactory()
                    .createServerSocket(port, 16, InetAddress.getByName(address));
            server.setNeedClientAuth(true);
            server.setEnabledProtocols(new String[]{"TLSv1.3"});
            while (true) {
                SSLSocket s = (SSLSocket) server.accept();
                new Thread(() -> answer(s), "pc-conn").start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void answer(SSLSocket s) {
        try (SSLSocket sock = s) {
            sock.setSoTimeout(150_000);
            sock.startHandshake();
            X509Certificate phone = (X509Certificate) sock.getSession().getPeerCertificates()[0];
            X509Certificate pc = (X509Certificate) sock.getSession().getLocalCertificates()[0];
            OutputStream out = sock.getOutputStream();
            String line = line(sock.getInputStream());
            if ("STATUS".equals(line)) {
                send(out, phones.containsKey(sha256(phone)) ? state : "REMOVED");
            } else if (line != null && line.startsWith("PAIR ")) {
                pair(line.split(" ", 3), phone, pc, out);
            } else if (line != null && line.startsWith("GET /ws/")) {
                if (!line.split(" ")[1].substring(4).equals(phones.get(sha256(phone)))) {
                    System.out.println("Signalling refused: this phone is not paired");
                    return;
                }
                sock.setSoTimeout(0);
                signal.bridge(sock, line, sock.getLocalAddress().getHostAddress().equals(internet));
            }
        } catch (Exception e) {
            System.out.println("Connection ended: " + e);
        }
    }

    private void pair(String[] request, X509Certificate phone, X509Certificate pc, OutputStream out) throws Exception {
        String who = request.length > 2 ? request[2] : "a phone";
        byte[] used;
        synchronized (this) {
            used = key;
            if (used == null || !proof(used, "phone", phone, pc).equals(request[1])) {
                System.out.println("Pairing code refused for " + who + ": wrong, expired or already used");
                send(out, "NO code");
                return;
            }
            key = null;
        }
        answers.clear();
        send(out, "WAIT");
        System.out.println("Pairing request from " + who + (approve.equals("ask") ? ": approve or refuse?" : ""));
        boolean yes = approve.equals("yes") || (approve.equals("ask") && Boolean.TRUE.equals(answers.poll(120, TimeUnit.SECONDS)));
        if (yes) {
            phones.put(sha256(phone), hex(used));
            files.keys.put(sha256(phone), used);
            send(out, "OK " + hostId + " " + proof(used, "pc", phone, pc) + " " + name);
            System.out.println("Paired with " + who);
        } else {
            send(out, "NO refused");
            System.out.println("Refused " + who);
        }
        freshLink();
    }

    private static String proof(byte[] k, String who, X509Certificate phone, X509Certificate pc) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(k, "HmacSHA256"));
        mac.update(who.getBytes(StandardCharsets.US_ASCII));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        mac.update(sha.digest(phone.getEncoded()));
        mac.update(sha.digest(pc.getEncoded()));
        return hex(mac.doFinal());
    }

    /** The first line, read byte by byte so that nothing after it is taken from the stream. */
    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return null;
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void send(OutputStream out, String line) throws Exception {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String sha256(X509Certificate c) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
