/*
 * Runs both ends of a file transfer between two devices over one framed socket connection. run
 * reads 5-byte frame headers and sends JSON control frames to onJson and chunk frames to onChunk.
 * Each outgoing transfer gets its own worker thread: it offers the manifest, waits for accept or
 * reject, then streams chunks and a whole-file SHA-256 through the shared Conn. The receiver
 * checks the manifest with Rules, writes chunks into store parts with per-chunk hash sidecars,
 * verifies finished files on a single-thread executor and answers with a per-file result. Transfer
 * objects are shared by the reader thread, worker threads, the verify executor and UI calls, and
 * JSON records plus append-only journals let loadState rebuild them as INTERRUPTED. For each file
 * index the receiver needs accept, then start, then chunks in offset order, then end.
 */
package com.briviza.lowlatencytest.transfer;

import com.briviza.lowlatencytest.secure.SecureClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Encrypted local-network file transfer — core protocol, storage-agnostic.
 *
 * Frame format on the wire:
 *   JSON  = (byte 1)(4-byte BE length)(UTF-8 JSON)
 *   Chunk = (byte 2)(4-byte BE length)(16-byte id)(4-byte BE file index)
 *           (8-byte BE offset)(32-byte SHA-256 of the chunk)(chunk bytes)
 *
 * Incoming manifests go through {@link Rules}; chunks and finished files are checked
 * with SHA-256, and journals / per-chunk hashes let a transfer resume after a break.
 *
 * File-system access goes through the {@link Store} seam so this file uses only java.*.
 */
public final class TransferCore {

    /**
     * Sent in hello. A peer that reports 2 or higher gets keepalive pings and a read timeout of
     * silenceMs; a peer that sends no version is treated as 1.
     */
    public static final int VERSION = 2;
    /** Largest JSON control frame accepted (64 MiB). Chunks use their own path. */
    public static final int MAX_JSON = 64 * 1024 * 1024;
    /**
     * HEADER is the chunk prefix after the 5-byte frame header: 16-byte id + 4-byte index + 8-byte
     * offset + 32-byte hash = 60. A chunk frame's length field therefore runs from 60 to CHUNK +
     * 60, and resume offsets must be whole multiples of CHUNK.
     */
    public static final int CHUNK = 4 * 1024 * 1024, HEADER = 60;
    /** Sub-chunk for socket writes and reads, so progress and throttling move within a chunk. */
    static final int SLICE = 64 * 1024;
    /** How long an acceptance stays valid for resuming a transfer. */
    public static final int ACCEPT_VALID_DAYS = 7;
    /** Default LAN port. */
    public static final int PORT = 8446;

    /** The one place this core touches the file system. */
    public interface Store {
        /**
         * Both elements are compared with the manifest entry before and after a file is sent, so a
         * change in size or mtime fails that file.
         */
        long[] statSource(String path) throws IOException;        // [size, mtimeMs]
        InputStream openSource(String path) throws IOException;
        /** Finish a part and apply the sender-supplied timestamp. */
        void finishPart(String path, String tag, long mtimeMs) throws IOException;
        /**
         * Compared with the bytes still to arrive in accept and sendAccept, and with one chunk's
         * length every 64 chunks in onChunk.
         */
        long freeSpace() throws IOException;
        /** A part sink opened at {@code pos}, keyed by path and transfer tag. */
        Sink openPart(String path, String tag, long pos) throws IOException;
        /** Length of a part, or negative if missing. */
        long partLength(String path, String tag) throws IOException;
        /**
         * Read back in full by onEnd to hash a finished file, and read up to the last kept chunk
         * by verifiedPrefix when resuming.
         */
        InputStream readPart(String path, String tag) throws IOException;
        /**
         * Called when a finished file fails its hash check and, for unfinished files, when an
         * accepted incoming transfer is cancelled.
         */
        void deletePart(String path, String tag) throws IOException;
    }

    /** Append-style sink backed by a staging area. */
    public interface Sink {
        /**
         * onChunk writes only payloads whose SHA-256 matched the chunk header, in strict offset
         * order.
         */
        void write(byte[] b, int off, int len) throws IOException;
        /**
         * Flushed every 64 chunks in onChunk and again in closePart before the part is closed.
         */
        void flush() throws IOException;
        void close() throws IOException;
    }

    /**
     * Outgoing transfers start INTERRUPTED and move to WAITING in startOutgoing, then to RUNNING
     * after accept. run's finally turns RUNNING, PAUSED and outgoing WAITING transfers into
     * INTERRUPTED when a connection ends. DONE, REJECTED and CANCELLED transfers are never reused
     * by send.
     */
    public enum State { WAITING, RUNNING, PAUSED, INTERRUPTED, DONE, FAILED, REJECTED, CANCELLED }

    /** Strict safety layer for manifests and paths. */
    public static final class Rules {
        /**
         * Matched case-insensitively against the part of a segment before its first dot, so
         * "con.txt" and "Com1.tar.gz" are both refused.
         */
        private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
                "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5",
                "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4",
                "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"));

        /**
         * Returns null for an acceptable path, otherwise a short reason. Splitting with limit -1
         * keeps empty segments, so "a/", "a//b" and "" fail as unsafe components. Example:
         * "docs/report.txt" passes, "docs/../x" fails on "..", and "a/b?.txt" fails on the
         * forbidden character.
         */
        public static String checkPath(String p) {
            if (p == null || p.isEmpty() || p.length() > 4000) return "bad path length";
            // Only forward-slash relative paths get through: a leading slash, any backslash or any
            // colon is refused before segments are looked at.
            if (p.charAt(0) == '/' || p.indexOf('\\') >= 0 || p.indexOf(':') >= 0) return "not a relative path";
            for (String seg : p.split("/", -1)) {
                if (seg.isEmpty() || seg.length() > 255 || seg.equals(".") || seg.equals("..")) return "unsafe path component";
                // A trailing dot or space is refused separately, so "name." and "name " never
                // reach the store.
                if (seg.endsWith(".") || seg.endsWith(" ")) return "name ends with a dot or space";
                for (char c : seg.toCharArray())
                    if (c < 0x20 || "<>\"|?*".indexOf(c) >= 0) return "forbidden character";
                // Only the text before the first dot counts as the base, so "nul.tar.gz" gives
                // "nul".
                String base = seg.contains(".") ? seg.substring(0, seg.indexOf('.')) : seg;
                if (RESERVED.contains(base.toUpperCase(Locale.ROOT))) return "reserved device name";
            }
            return null;
        }

        /**
         * Returns null or the first problem found. The id must be 32 hex characters, like the
         * dashless UUID that send makes. There must be 1 to 2,000,000 files, and each path must
         * pass checkPath with a non-negative size. The sizes must add up inside a long, and no two
         * paths may be equal ignoring case.
         */
        public static String check(Manifest m) {
            if (m == null || m.id == null || !m.id.matches("[0-9a-fA-F]{32}")) return "bad transfer id";
            if (m.files.isEmpty() || m.files.size() > 2_000_000) return "bad file count";
            Set<String> seen = new HashSet<>();
            long total = 0;
            for (FileEntry f : m.files) {
                String pe = checkPath(f.path);
                if (pe != null) return pe;
                if (f.size < 0) return "negative size";
                // Math.addExact throws instead of wrapping, so Manifest.total() cannot overflow
                // for a manifest that passed this check.
                try { total = Math.addExact(total, f.size); }
                catch (ArithmeticException e) { return "total size overflow"; }
                // seen holds lower-cased paths: "A.txt" followed by "a.TXT" is a duplicate. The
                // ancestor check below reuses the same set.
                if (!seen.add(f.path.toLowerCase(Locale.ROOT))) return "duplicate path";
            }
            // No file may also be used as a folder, case-folded: check every proper
            // ancestor (prefix up to each '/') against the set of file paths.
            for (FileEntry f : m.files)
                for (int i = f.path.indexOf('/', 0); i >= 0; i = f.path.indexOf('/', i + 1))
                    if (seen.contains(f.path.substring(0, i).toLowerCase(Locale.ROOT)))
                        return "a file is also used as a folder";
            // Example of the ancestor check: files "docs" and "docs/a.txt" fail, because the
            // prefix "docs" before the first '/' is itself a file path.
            return null;
        }
    }

    /**
     * One manifest file: relative path as the receiver will store it, size in bytes, and mtime in
     * milliseconds from Store.statSource.
     */
    public static final class FileEntry {
        public final String path;
        public final long size, mtime;
        public FileEntry(String path, long size, long mtime) {
            this.path = path; this.size = size; this.mtime = mtime;
        }
    }

    /**
     * The list position of a FileEntry is the file index used in start, end, result and chunk
     * frames, so the order must not change once a transfer exists.
     */
    public static final class Manifest {
        public String id, name, sender;
        public final List<FileEntry> files = new ArrayList<>();

        /**
         * Plain sum without an overflow check; Rules.check has already bounded it for every
         * manifest built by onOffer or loadState.
         */
        public long total() {
            long t = 0;
            for (FileEntry f : files) t += f.size;
            return t;
        }

        /**
         * Short keys p, s and m keep large manifests small; from reads the same keys back.
         */
        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id); m.put("name", name); m.put("sender", sender);
            List<Object> fs = new ArrayList<>();
            for (FileEntry f : files) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("p", f.path); e.put("s", f.size); e.put("m", f.mtime);
                fs.add(e);
            }
            m.put("files", fs);
            return m;
        }

        /**
         * Expects JSON numbers as Long and casts without checks. A missing "files" list or a wrong
         * type throws a RuntimeException, which onOffer turns into "bad manifest" and loadState
         * skips. A missing "m" becomes mtime 0.
         */
        @SuppressWarnings("unchecked")
        static Manifest from(Map<String, Object> m) {
            Manifest x = new Manifest();
            x.id = (String) m.get("id"); x.name = (String) m.get("name");
            x.sender = (String) m.get("sender");
            for (Map<String, Object> f : (List<Map<String, Object>>) m.get("files"))
                x.files.add(new FileEntry((String) f.get("p"),
                        (Long) f.get("s"), f.get("m") == null ? 0 : (Long) f.get("m")));
            return x;
        }

        /** SHA-256 over every file's path, size and mtime. */
        String digest() throws IOException {
            // Fields end in NUL and entries in newline, so moving characters between path and size
            // changes the input. The digest is saved at acceptance, and onOffer compares it to
            // tell a re-offer of the same files from a changed set.
            StringBuilder sb = new StringBuilder();
            for (FileEntry f : files)
                sb.append(f.path).append('\0').append(f.size).append('\0').append(f.mtime).append('\n');
            return hex(sha(sb.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Shared by the reader thread in run, an outgoing worker thread, the verify executor and UI
     * calls, which is why its counters are atomic and its flags volatile.
     */
    public static final class Transfer {
        public final String id;
        public final boolean outgoing;
        public final Manifest m;
        /**
         * Written from several threads without a lock; the last writer wins, and checks such as
         * `state != CANCELLED` rely on that order.
         */
        public volatile State state = State.WAITING;
        public volatile String error = "", note = "";
        /**
         * Bytes of finished files plus bytes sent, received or skipped as already held; the UI
         * shows this together with liveBytes.
         */
        public final AtomicLong doneBytes = new AtomicLong();
        /** Chunk payload bytes actually written to / read from the wire. */
        public final AtomicLong chunkSent = new AtomicLong(), chunkReceived = new AtomicLong();
        public final AtomicInteger filesOk = new AtomicInteger(), filesFailed = new AtomicInteger();
        /** How many times this transfer was resumed. */
        public final AtomicInteger resumes = new AtomicInteger();
        /**
         * Monitor used to wake a worker waiting for a reply, waiting out a pause, or waiting on a
         * connection that died.
         */
        final Object signal = new Object();
        /**
         * worker is true while a startOutgoing thread runs for this transfer. It is set under the
         * Transfer lock, so send, retry and run's resume loop cannot start a second one.
         */
        volatile boolean accepted, cancelled, paused, worker;
        List<String> sources; // outgoing
        /**
         * Indices finished on both sides. results below gets one entry per file that has an
         * outcome; when it holds as many entries as the manifest has files, the transfer is over.
         */
        final Set<Integer> doneFiles = ConcurrentHashMap.newKeySet();
        /**
         * Outcome per file index; false entries make the whole transfer FAILED once every file has
         * reported.
         */
        final Map<Integer, Boolean> results = new ConcurrentHashMap<>();
        /**
         * Latest accept or reject message. The reader thread stores it, and runOutgoing polls it
         * and resets it to null on each start.
         */
        volatile Map<String, Object> reply;
        // receiving
        Sink part;
        OutputStream side;
        int cur = -1, sinceCheck;
        long pos;
        /** Bytes of the chunk currently on the wire, counted as they move; reset after each chunk. */
        public final AtomicLong liveBytes = new AtomicLong();

        /** Completed bytes plus the bytes of the chunk in flight. */
        public long shown() { return doneBytes.get() + liveBytes.get(); }
        /**
         * Indices whose file already failed. The receiver drops later chunks and end frames for
         * them, and the sender stops sending that file at its next chunk.
         */
        final Map<Integer, Boolean> aborted = new ConcurrentHashMap<>();

        Transfer(String id, boolean outgoing, Manifest m) {
            this.id = id; this.outgoing = outgoing; this.m = m;
        }
    }

    /**
     * sendDir holds "<id>.json" records and "<id>.done" journals for outgoing transfers. recvDir
     * holds the same for incoming ones, plus a "<id>" folder of per-chunk hash sidecars.
     */
    private final File sendDir, recvDir;
    private final String device;
    private final Store store;
    /**
     * Replaced by each run call and read without locks by workers and UI methods, hence volatile.
     */
    private volatile Conn conn;

    // Test hooks: production leaves these at defaults. testDropAfter drops the socket after
    // that many outgoing chunk payload bytes.
    public volatile boolean viaCable;
    /**
     * A ping goes out roughly every pingEveryMs while no write is busy. Once a version 2 peer's
     * hello arrives, a read silent for silenceMs, or a write stuck that long, ends the connection.
     */
    public volatile int pingEveryMs = 5000, silenceMs = 30000;
    public volatile boolean testFreeze;
    /**
     * Zero or negative means no throttling; throttle reads it on every slice, so a change takes
     * effect within a chunk.
     */
    public volatile long limitBytesPerSecond = 0;
    public long testDropAfter = 0;

    /**
     * Throttle window state. It is only touched from Conn.chunk while that method holds the output
     * stream lock.
     */
    private long throttleStart, throttleBytes;
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    /**
     * One thread, so finished files are hashed one at a time in the order their end frames
     * arrived.
     */
    private final ExecutorService verify = Executors.newSingleThreadExecutor();
    /**
     * Counts queued or running verifications. sendAccept waits for zero so the done journal it
     * reads includes every file already verified.
     */
    private final AtomicInteger verifying = new AtomicInteger();
    /**
     * Lets only one run body execute at a time; a second run blocks here until the previous
     * connection's loop exits.
     */
    private final Object connGate = new Object();

    /**
     * Loads the saved state in the constructor, so transfers from an earlier session are listed as
     * INTERRUPTED before any connection exists.
     */
    public TransferCore(File dir, String device, Store store) {
        this.device = device; this.store = store;
        sendDir = new File(dir, "send");
        recvDir = new File(dir, "recv");
        sendDir.mkdirs(); recvDir.mkdirs();
        loadState();
    }

    // ---- helpers -------------------------------------------------------

    static byte[] sha(byte[] b) throws IOException { return sha(b, 0, b.length); }
    /**
     * A new SHA-256 digest over b[off, off + len).
     */
    static byte[] sha(byte[] b, int off, int len) throws IOException {
        MessageDigest d = md(); d.update(b, off, len); return d.digest();
    }
    /**
     * The checked exception from getInstance is wrapped in IOException to fit the I/O paths that
     * call this.
     */
    static MessageDigest md() throws IOException {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (java.security.GeneralSecurityException e) { throw new IOException(e); }
    }

    /**
     * Two lowercase hex digits per byte, so {0x0A, 0xFF} gives "0aff".
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    /**
     * Inverse of hex for even-length input: the 32-character transfer id becomes the 16 id bytes
     * of a chunk header.
     */
    static byte[] unhex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    /**
     * HMAC-SHA256 keyed with k over the concatenation of parts in order. Any provider or key error
     * comes back as IOException.
     */
    static byte[] hmac(byte[] k, byte[]... parts) throws IOException {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(k, "HmacSHA256"));
            for (byte[] p : parts) m.update(p);
            return m.doFinal();
        } catch (Exception e) { throw new IOException(e); }
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /**
     * Unlike readFull, a stream that ends early throws EOFException; in run this ends the
     * connection.
     */
    static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n <= 0) throw new EOFException("connection closed");
            off += n; len -= n;
        }
    }

    // ---- connect -------------------------------------------------------

    public static final class AuthException extends IOException {
        AuthException(String m) { super(m); }
    }

    /** Opens a TLS 1.3 connection to the peer, ready for {@link #run}. Connect is bounded
     *  by {@code timeoutMs}, the handshake by a fixed read timeout. */
    public static Socket connect(String host, int port, SecureClient.Keys k, String expectedPinHex,
                                 int timeoutMs) throws Exception {
        // The expected pin is passed to SecureClient when the SSL context is built; the handshake
        // below uses that context.
        SSLContext ctx = SecureClient.socketContext(k, expectedPinHex);
        Socket raw = new Socket();
        // Buffer sizes are set before connect, because a TCP receive buffer set later may not
        // affect the window negotiated on connect.
        raw.setSendBufferSize(CHUNK); raw.setReceiveBufferSize(CHUNK);
        // When the host is on the current Wi-Fi, bind the socket to that network.
        SecureClient.LanRoute route = SecureClient.lanRoute;
        // If binding to the Wi-Fi network fails, the raw socket is closed before the error is
        // rethrown, so no unconnected socket stays open.
        if (route != null) {
            try {
                if (route.onThisWifi(host)) route.bind(raw, host);
            } catch (RuntimeException | IOException e) {
                try { raw.close(); } catch (IOException ignored) { }
                throw e;
            }
        }
        raw.connect(new InetSocketAddress(host, port), timeoutMs);
        // This 15-second read timeout bounds only the TLS handshake; it is cleared to 0 right
        // after.
        raw.setSoTimeout(15_000);
        // autoClose true: closing the SSLSocket also closes the raw socket under it.
        SSLSocket sock = (SSLSocket) ctx.getSocketFactory().createSocket(raw, host, port, true);
        sock.setEnabledProtocols(new String[]{"TLSv1.3"});
        sock.startHandshake();
        // No read timeout until the peer's hello shows version 2 or higher; onJson then sets
        // silenceMs.
        sock.setSoTimeout(0);
        return sock;
    }

    /** Run one connection until it dies. */
    public void run(Socket sock) throws IOException {
        // Killing the previous connection makes its run loop throw and leave connGate; without
        // this the new run would block until the old link died by itself.
        Conn old = conn; if (old != null) old.kill();
        synchronized (connGate) {
        Conn c = new Conn(sock);
        conn = c;
        // Reused for every chunk frame; sized for the largest one the length check below allows.
        byte[] buf = new byte[CHUNK + HEADER];
        byte[] hdr = new byte[5];
        try {
            Map<String, Object> hello = new LinkedHashMap<>();
            hello.put("t", "hello"); hello.put("name", device); hello.put("v", (long) VERSION);
            hello.put("cable", viaCable ? 1L : 0L);
            // hello goes first so the peer learns this device's name, version and cable flag
            // before any transfer traffic.
            c.json(hello);
            changed();
            // Starts the keepalive thread, which skips pings until the peer's hello has reported
            // version 2 or higher.
            c.guard();
            // Resume outgoing transfers that were interrupted when the last connection died.
            for (Transfer t : list())
                if (t.outgoing && t.state == State.INTERRUPTED) { t.resumes.incrementAndGet(); startOutgoing(t, c); }
            while (true) {
                // Test hook: stop reading while frozen.
                while (testFreeze && !c.dead) { try { Thread.sleep(50); } catch (InterruptedException e) { throw new IOException(e); } }
                // Frame header: type byte, then a big-endian length. Example: bytes 02 00 40 00 3C
                // give type 2 and length 0x0040003C = 4,194,364 = CHUNK + HEADER, a full chunk
                // frame.
                readFully(c.in, hdr, 0, 5);
                int len = ((hdr[1] & 0xFF) << 24) | ((hdr[2] & 0xFF) << 16)
                        | ((hdr[3] & 0xFF) << 8) | (hdr[4] & 0xFF);
                // Any other type, or a length outside the range for its type, throws "bad frame"
                // and ends the connection.
                if (hdr[0] == 1 && len >= 0 && len <= MAX_JSON) {
                    byte[] body = new byte[len];
                    readFully(c.in, body, 0, len);
                    onJson(c, Json.object(new String(body, StandardCharsets.UTF_8)));
                } else if (hdr[0] == 2 && len >= HEADER && len <= CHUNK + HEADER) {
                    // The 60-byte chunk header is read first, so the id is known before the
                    // payload arrives and live progress can be counted for that transfer.
                    readFully(c.in, buf, 0, HEADER);
                    // Read the payload in slices so an incoming transfer's live progress
                    // moves while the chunk arrives.
                    Transfer into = find(hex(Arrays.copyOf(buf, 16)));
                    // liveBytes is counted here only for incoming transfers; outgoing ones count
                    // it in Conn.chunk.
                    if (into != null && into.outgoing) into = null;
                    // got starts at HEADER because buf[0, 60) already holds the header and the
                    // payload goes in right after it.
                    int got = HEADER, rd;
                    try { while (got < len) { rd = Math.min(SLICE, len - got); readFully(c.in, buf, got, rd); got += rd;
                        if (into != null) into.liveBytes.addAndGet(rd); } if (into != null) into.liveBytes.set(0); onChunk(c, buf, len); }
                    finally { if (into != null) into.liveBytes.set(0); }
                } else throw new IOException("bad frame");
            }
        } catch (IOException | RuntimeException e) {
            // Keep transfers alive; they resume when the device comes back.
        } finally {
            // Marks the connection dead first, so worker threads polling c.dead stop and the guard
            // thread exits.
            c.kill();
            // Live work becomes INTERRUPTED so it can resume on the next connection.
            for (Transfer t : list()) {
                // Wakes workers blocked on their signal (waiting for a reply or out of a pause) so
                // they see the dead connection at once.
                synchronized (t.signal) { t.signal.notifyAll(); }
                // Flushes and closes any part being written, so the bytes already on disk can
                // count toward resume.
                closePart(t);
                if (t.state == State.RUNNING || t.state == State.PAUSED
                        || (t.state == State.WAITING && t.outgoing)) t.state = State.INTERRUPTED;
            }
            changed();
        }
        }
    }

    // ---- messages ------------------------------------------------------

    private static Map<String, Object> msg(String t, String id) {
        // Base control message: type "t" and transfer "id".
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", t); m.put("id", id);
        return m;
    }
    /**
     * Missing keys become "", so lookups and string switches never see null.
     */
    private static String str(Map<String, Object> r, String k) {
        Object v = r.get(k); return v == null ? "" : v.toString();
    }
    /**
     * Expects a Long. A missing or wrongly typed value throws a RuntimeException, which run treats
     * as the end of the connection.
     */
    private static int num(Map<String, Object> r, String k) { return ((Long) r.get(k)).intValue(); }

    /**
     * Locks the Transfer so it cannot race onStart, which installs a new part under the same lock.
     * Close errors are ignored so cleanup always reaches the reset of cur.
     */
    private void closePart(Transfer t) {
        synchronized (t) {
            if (t.part != null) { try { t.part.flush(); t.part.close(); } catch (IOException ignored) { } t.part = null; }
            if (t.side != null) { try { t.side.close(); } catch (IOException ignored) { } t.side = null; }
            t.cur = -1;
        }
    }

    @SuppressWarnings("unchecked")
    private void onJson(Conn c, Map<String, Object> r) throws IOException {
        // Messages without an id give "", which find resolves to null; the per-type branches below
        // check for that.
        String id = str(r, "id");
        Transfer t = find(id);
        switch (str(r, "t")) {
            case "hello":
                // Kept for onOffer, which puts this name in the manifest's sender in place of
                // whatever the manifest says.
                peerName = str(r, "name");
                // A hello without a numeric "v" counts as version 1, which keeps pings and the
                // silence timeout off.
                c.peerVersion = r.get("v") instanceof Long ? num(r, "v") : 1;
                // Peers of version 2 or newer send keepalives, so silence means a dead link.
                if (c.peerVersion >= 2) c.s.setSoTimeout(silenceMs);
                changed(); break;
            case "offer": onOffer(c, r); break;
            case "accept":
            case "reject":
                // Only outgoing transfers wait for a reply; storing it and notifying wakes the
                // worker in runOutgoing.
                if (t != null && t.outgoing) { t.reply = r; synchronized (t.signal) { t.signal.notifyAll(); } }
                break;
            case "pause":
                if (t != null) { t.paused = true; if (t.state == State.RUNNING) t.state = State.PAUSED; changed(); }
                break;
            case "resume": {
                if (t == null) break;
                t.paused = false; if (t.state == State.PAUSED) t.state = State.RUNNING;
                synchronized (t.signal) { t.signal.notifyAll(); }
                changed();
                break;
            }
            case "cancel":
                if (t != null) cancelLocal(t);
                break;
            // start, fail and end are only valid on the receiving side; for outgoing ids they are
            // ignored.
            case "start": if (t != null && !t.outgoing) onStart(c, t, num(r, "i"), (Long) r.get("offset")); break;
            // The sender could not read this file. Closing the part and recording a failed result
            // also echoes a result back to the sender.
            case "fail":  if (t != null && !t.outgoing) { closePart(t); result(c, t, num(r, "i"), false, str(r, "err")); } break;
            case "end":   if (t != null && !t.outgoing) onEnd(c, t, num(r, "i"), str(r, "sha")); break;
            case "result":
                if (t != null && t.outgoing) onResult(t, num(r, "i"), (Boolean) r.get("ok"), str(r, "err"));
                break;
            // Browse and pull replies carry a "req" id instead of a transfer; other types such as
            // "ping" fall through and are ignored.
            case "listing": onListing(r); break;
            case "pulled": onPulled(r); break;
        }
    }

    // ---- sending -------------------------------------------------------

    /**
     * Create and start an outgoing transfer. Identical (size, mtime) sources and names
     * reuse an existing transfer.
     */
    public Transfer send(String name, List<String> sources, List<String> names) throws IOException {
        // Builds the manifest, drops unsafe names, then either reuses a matching transfer or saves
        // and starts a new one.
        Manifest m = new Manifest();
        // A dashless random UUID is 32 hex characters, the form Rules.check requires.
        m.id = UUID.randomUUID().toString().replace("-", "");
        m.sender = device; m.name = name;
        List<String> used = new ArrayList<>();
        int skipped = 0;
        for (int i = 0; i < sources.size(); i++) {
            // sources and names are paired by index. A name that fails checkPath skips its source,
            // and the count ends up in the transfer's note.
            if (Rules.checkPath(names.get(i)) != null) { skipped++; continue; }
            // Size and mtime are captured now; sendOne compares them again around the actual send.
            long[] st = store.statSource(sources.get(i));
            m.files.add(new FileEntry(names.get(i), st[0], st[1]));
            used.add(sources.get(i));
        }
        String err = Rules.check(m);
        // An empty manifest means every name was skipped or none were given, so the message says
        // there is nothing to send.
        if (err != null) throw new IOException(m.files.isEmpty() ? "Nothing to send." : err);

        // A transfer matches when its sources, names, sizes and mtimes are equal position by
        // position, so a repeated send resumes instead of starting over.
        for (Transfer t : list()) {
            if (!t.outgoing || !sameFiles(t, m, used)) continue;
            // Finished, rejected or cancelled transfers are not reused.
            if (t.state == State.DONE || t.state == State.REJECTED || t.state == State.CANCELLED) continue;
            // A live transfer absorbs the request; a stopped one is restarted unless its
            // worker is still running.
            if (t.state == State.INTERRUPTED || t.state == State.FAILED)
                if (!t.worker) { t.resumes.incrementAndGet(); Conn c = conn; if (c != null && !c.dead) startOutgoing(t, c); }
            // A WAITING, RUNNING or PAUSED match is returned as is; a stopped one has just been
            // restarted, or is left to its running worker.
            return t;
        }
        // t.sources is only set for outgoing transfers; sendOne reads from it by file index.
        Transfer t = new Transfer(m.id, true, m);
        t.sources = used;
        // Starts INTERRUPTED; startOutgoing moves it to WAITING once a connection is alive.
        t.state = State.INTERRUPTED;
        // Example: three names of which one is "../x" give a transfer of two files with note "1
        // unsafe names skipped".
        if (skipped > 0) t.note = skipped + " unsafe names skipped";
        Map<String, Object> save = new LinkedHashMap<>();
        save.put("m", m.toMap()); save.put("sources", used);
        // Saved before being listed, so a restart during the first attempt still finds the
        // transfer in loadState.
        writeAtomic(new File(sendDir, m.id + ".json"), Json.write(save));
        transfers.put(t.id, t);
        changed();
        Conn c = conn;
        // With no live connection the transfer stays INTERRUPTED until the next run resumes it.
        if (c != null && !c.dead) startOutgoing(t, c);
        return t;
    }

    /**
     * Positional comparison: the same files in a different order do not match, because indices
     * differ on the wire.
     */
    private static boolean sameFiles(Transfer t, Manifest b, List<String> srcs) {
        if (t.sources == null || t.sources.size() != srcs.size()) return false;
        if (t.m.files.size() != b.files.size()) return false;
        for (int i = 0; i < srcs.size(); i++) {
            FileEntry a = t.m.files.get(i), x = b.files.get(i);
            if (a.size != x.size || a.mtime != x.mtime || !a.path.equals(x.path)
                    || !t.sources.get(i).equals(srcs.get(i))) return false;
        }
        return true;
    }

    /** Retry a failed or interrupted outgoing transfer. */
    public void retry(String id) {
        // Does nothing while a worker is running, while disconnected, or when the transfer is not
        // FAILED or INTERRUPTED.
        Transfer t = find(id); Conn c = conn;
        if (t != null && t.outgoing && !t.worker && c != null && !c.dead
                && (t.state == State.FAILED || t.state == State.INTERRUPTED))
            startOutgoing(t, c);
    }

    /**
     * The check-and-set of worker is atomic under the Transfer lock, so only one caller starts a
     * thread.
     */
    private void startOutgoing(Transfer t, Conn c) {
        synchronized (t) { if (t.worker) return; t.worker = true; }
        // Per-attempt state is cleared; doneFiles is kept and filled again from the receiver's
        // accept.
        t.reply = null; t.results.clear(); t.aborted.clear(); t.paused = false;
        t.filesFailed.set(0); t.error = "";
        // Pending again, not RUNNING: nothing has reached the wire yet.
        t.state = State.WAITING;
        changed();
        // Lost or a dead connection makes the transfer INTERRUPTED so it can resume later. Any
        // other error makes it FAILED with the exception message. A cancellation is never
        // overwritten.
        Thread worker = new Thread(() -> {
            try { runOutgoing(t, c); }
            catch (Lost e) { if (t.state != State.CANCELLED) t.state = State.INTERRUPTED; }
            catch (Exception e) { if (t.state != State.CANCELLED) { if (c.dead) t.state = State.INTERRUPTED; else { t.state = State.FAILED; t.error = String.valueOf(e.getMessage()); } } }
            finally { t.worker = false; changed(); }
        }, "send");
        // Slightly below normal priority so chunk sending yields to the connection's reader and
        // the UI.
        worker.setPriority(Thread.NORM_PRIORITY - 1);
        worker.setDaemon(true); worker.start();
    }

    @SuppressWarnings("unchecked")
    private void runOutgoing(Transfer t, Conn c) throws Exception {
        // The manifest goes as a JSON string inside the offer; onOffer parses it separately.
        Map<String, Object> body = msg("offer", t.id);
        body.put("m", Json.write(t.m.toMap()));
        c.json(body);
        // Woken by the reply, cancel or run's finally; the 200 ms timeout re-checks the flags in
        // case a notify came before the wait.
        synchronized (t.signal) {
            while (t.reply == null && !c.dead && !t.cancelled) t.signal.wait(200);
        }
        if (t.cancelled) return;
        // No reply and a dead connection means the link was lost, so the transfer becomes
        // INTERRUPTED rather than FAILED.
        if (c.dead || t.reply == null) throw new Lost();
        // On rejection the saved record is deleted, so this transfer is not reloaded or resumed.
        if ("reject".equals(str(t.reply, "t"))) {
            t.state = State.REJECTED; t.error = str(t.reply, "why");
            deleteSend(t); return;
        }

        // have maps a file index to the receiver's verified chunk hashes, 32 bytes per chunk,
        // decoded from Base64.
        Map<Integer, byte[]> have = new ConcurrentHashMap<>();
        if (t.reply.get("have") instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) t.reply.get("have")).entrySet())
                have.put(Integer.parseInt(e.getKey()), Base64.getDecoder().decode((String) e.getValue()));
        // Indices outside the manifest are dropped, so a bad done list cannot index past files.
        if (t.reply.get("done") instanceof List)
            for (Long i : (List<Long>) t.reply.get("done"))
                if (i.intValue() >= 0 && i.intValue() < t.m.files.size()) t.doneFiles.add(i.intValue());
        // Files the receiver already holds count as succeeded, and their sizes go into progress
        // before anything is sent.
        long doneSum = 0;
        for (int i : t.doneFiles) { t.results.put(i, true); doneSum += t.m.files.get(i).size; }
        t.doneBytes.set(doneSum); t.filesOk.set(t.doneFiles.size());
        t.state = State.RUNNING; changed();

        // The 16-byte id that starts every chunk header for this transfer.
        byte[] id = unhex(t.id);
        byte[] buf = new byte[CHUNK];
        // Per-file errors are reported with a "fail" message and the loop moves on; only Lost, or
        // a dead connection, ends the whole attempt.
        for (int idx = 0; idx < t.m.files.size(); idx++) {
            if (t.doneFiles.contains(idx)) continue;
            if (t.cancelled) return;
            String failure = null;
            try { sendOne(t, c, id, idx, buf, have.get(idx)); }
            catch (Lost e) { throw e; }
            catch (IOException | SecurityException | IllegalArgumentException e) {
                if (c.dead) throw new Lost();
                failure = String.valueOf(e.getMessage());
            }
            if (t.cancelled) return;
            if (failure != null) {
                Map<String, Object> b = msg("fail", t.id);
                b.put("i", idx); b.put("err", failure);
                c.json(b);
                t.results.put(idx, false);
                t.filesFailed.incrementAndGet(); t.error = failure;
                changed();
            }
        }

        // The sender waits for a result for every file, which the receiver sends after its hash
        // check; polled every 30 ms.
        while (t.results.size() < t.m.files.size()) {
            if (t.cancelled) return;
            if (c.dead) throw new Lost();
            Thread.sleep(30);
        }
        // DONE only if every file succeeded; the records are then deleted since nothing is left to
        // resume.
        boolean ok = true;
        for (boolean v : t.results.values()) ok &= v;
        if (ok) { t.state = State.DONE; deleteSend(t); }
        else { t.state = State.FAILED; if (t.error.isEmpty()) t.error = "Some files failed."; }
    }

    /**
     * have holds the receiver's chunk hashes for this file, or null to send from the start.
     */
    private void sendOne(Transfer t, Conn c, byte[] id, int idx, byte[] buf, byte[] have) throws Exception {
        FileEntry f = t.m.files.get(idx);
        long[] st = store.statSource(t.sources.get(idx));
        // A file changed since the manifest was built is failed rather than sent, because the
        // receiver checks against the manifest's size and mtime.
        if (st[0] != f.size || st[1] != f.mtime) throw new IOException("the source file changed during the transfer");
        // whole covers every byte of the file, including chunks skipped below, so the end digest
        // describes the complete file.
        MessageDigest whole = md();
        long pos = 0;
        InputStream in = store.openSource(t.sources.get(idx));
        try {
            // Example: a 96-byte have holds 3 hashes. If the first two match the local chunks,
            // sending resumes at offset 8 MiB.
            if (have != null) {
                // Skip the leading chunks the receiver already holds, up to the first mismatch.
                for (int i = 0; i < have.length / 32; i++) {
                    // Reads one full chunk to compare it with the receiver's hash for that chunk.
                    int n = readFull(in, buf, CHUNK);
                    if (t.cancelled) return;
                    // A short read means the local file is shorter here than the receiver expects;
                    // the stream is reopened at pos and sending continues from there.
                    if (n != CHUNK) { in.close(); in = reopen(t, idx, pos, whole); break; }
                    byte[] local = sha(buf, 0, n);
                    // A match counts the chunk as done; the first mismatch reopens the source and
                    // skips to pos, so the chunk is sent again.
                    if (Arrays.equals(local, Arrays.copyOfRange(have, 32 * i, 32 * i + 32))) {
                        whole.update(buf, 0, n); pos += n; t.doneBytes.addAndGet(n);
                    } else { in.close(); in = store.openSource(t.sources.get(idx)); skip(in, pos); break; }
                }
            }
            // The offset is always a multiple of CHUNK here, which onStart requires.
            Map<String, Object> b = msg("start", t.id);
            b.put("i", idx); b.put("offset", pos);
            c.json(b);

            while (pos < f.size) {
                synchronized (t.signal) {
                    while (t.paused && !t.cancelled && !c.dead) t.signal.wait(100);
                }
                // An aborted index means the receiver already failed this file, so the sender
                // stops without sending end.
                if (t.cancelled || t.aborted.containsKey(idx)) return;
                if (c.dead) throw new Lost();

                // Chunks are CHUNK bytes except the last: a 10 MiB file goes as 4, 4 and 2 MiB.
                int n = readFull(in, buf, (int) Math.min(CHUNK, f.size - pos));
                // A source that ends before the manifest size counts as changed.
                if (n <= 0) throw new IOException("the source file changed during the transfer");
                whole.update(buf, 0, n);
                byte[] hash = sha(buf, 0, n);
                // liveBytes is reset even when the write fails, so the in-flight count never stays
                // behind.
                try { c.chunk(id, idx, pos, hash, buf, n, t); } finally { t.liveBytes.set(0); }
                // pos advances only after the whole chunk is written, so offsets stay aligned with
                // what the receiver expects.
                pos += n; t.doneBytes.addAndGet(n); t.chunkSent.addAndGet(n);
                // Test hook: drop the connection once, after this many chunk bytes were sent.
                if (testDropAfter > 0 && t.chunkSent.get() >= testDropAfter) {
                    // Cleared first so the hook fires once per setting.
                    testDropAfter = 0;
                    c.kill(); throw new Lost();
                }
            }
        } finally { in.close(); }

        // A second stat after reading catches changes made during the send.
        long[] st2 = store.statSource(t.sources.get(idx));
        if (st2[0] != f.size || st2[1] != f.mtime) throw new IOException("the source file changed during the transfer");
        // The end frame carries the whole-file SHA-256 in hex; onEnd compares it after re-reading
        // the stored part.
        Map<String, Object> b = msg("end", t.id);
        b.put("i", idx); b.put("sha", hex(whole.digest()));
        c.json(b);
    }

    /**
     * Opens the source again and skips to pos. The digest argument is not touched here, so it
     * keeps covering only the chunks counted so far.
     */
    private InputStream reopen(Transfer t, int idx, long pos, MessageDigest whole) throws IOException {
        InputStream in = store.openSource(t.sources.get(idx));
        skip(in, pos);
        return in;
    }

    /**
     * Skips by reading, so a stream that is too short fails with EOFException instead of stopping
     * early.
     */
    private static void skip(InputStream in, long n) throws IOException {
        byte[] b = new byte[SLICE];
        while (n > 0) { int r = in.read(b, 0, (int) Math.min(b.length, n)); if (r <= 0) throw new EOFException(); n -= r; }
    }

    /**
     * Returns fewer than len bytes only when the stream ends; 0 at end of stream.
     */
    private static int readFull(InputStream in, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) { int n = in.read(b, off, len - off); if (n <= 0) break; off += n; }
        return off;
    }

    /**
     * Keeps the average rate since throttleStart at or below limit. Example: limit 1,000,000 B/s
     * and one 65,536-byte slice 0.010 s after the start is due at 0.0655 s, so it sleeps about 55
     * ms. Sleeps are capped at 1 s.
     */
    private void throttle(int n) throws InterruptedException {
        long limit = limitBytesPerSecond;
        if (limit <= 0) { throttleBytes = 0; return; }
        long now = System.nanoTime();
        if (throttleBytes == 0) throttleStart = now;
        throttleBytes += n;
        double due = (double) throttleBytes / limit;
        double elapsed = (now - throttleStart) / 1e9;
        if (due - elapsed > 0.002) Thread.sleep((long) Math.min(1000, (due - elapsed) * 1000));
        // Once more than four seconds' worth of bytes is counted, the window resets and the next
        // slice starts a new clock.
        if (throttleBytes > limit * 4) { throttleBytes = 0; }
    }

    /**
     * Result from the receiver for one file; out-of-range indices are ignored.
     */
    private void onResult(Transfer t, int idx, boolean ok, String err) throws IOException {
        if (idx < 0 || idx >= t.m.files.size()) return;
        if (ok) {
            t.doneFiles.add(idx);
            // Appended to the done journal so a restart skips this file.
            append(new File(sendDir, t.id + ".done"), idx);
            t.filesOk.incrementAndGet();
        } else {
            // A file this side reported failed ("fail") was counted then, so its result is not counted again.
            t.aborted.put(idx, true); if (!Boolean.FALSE.equals(t.results.get(idx))) t.filesFailed.incrementAndGet(); t.error = err;
        }
        // Written last; runOutgoing's wait loop counts entries in results.
        t.results.put(idx, ok);
        changed();
    }

    /**
     * Removes both saved files of an outgoing transfer, after which loadState no longer restores
     * it.
     */
    private void deleteSend(Transfer t) {
        new File(sendDir, t.id + ".json").delete();
        new File(sendDir, t.id + ".done").delete();
    }

    // ---- receiving side -------------------------------------------------

    private void onOffer(Conn c, Map<String, Object> r) throws IOException {
        // Handles an incoming offer: validate, resume a known transfer, enforce the pending limit,
        // then auto-accept a pull or ask the user.
        Manifest m;
        // Any parse or cast error in the manifest becomes IOException, which ends the connection.
        try { m = Manifest.from(Json.object(str(r, "m"))); }
        catch (RuntimeException e) { throw new IOException("bad manifest"); }
        // An unsafe manifest is rejected with the reason and no Transfer is created.
        String err = Rules.check(m);
        if (err != null) {
            Map<String, Object> b = msg("reject", m.id == null ? "" : m.id);
            b.put("why", "unsafe manifest: " + err);
            c.json(b); return;
        }
        // The sender shown to the user comes from the connection's hello when one was given.
        if (!peerName.isEmpty()) m.sender = peerName;   // name from hello, not the manifest

        Transfer t = find(m.id);
        File recvJson = new File(recvDir, m.id + ".json");
        // A re-offer of a transfer accepted before (its record exists) skips asking the user: it
        // resumes if still valid, or is rejected.
        if (t != null && !t.outgoing && recvJson.exists()) {
            Map<String, Object> stored = Json.object(new String(
                    Files.readAllBytes(recvJson.toPath()), StandardCharsets.UTF_8));
            // Valid only if the file list digest is unchanged and the acceptance is at most 7 ×
            // 86,400,000 = 604,800,000 ms old.
            boolean fresh = m.digest().equals(stored.get("digest"))
                    && System.currentTimeMillis() - (Long) stored.get("acceptedMs")
                       <= ACCEPT_VALID_DAYS * 86_400_000L;
            if (fresh) { sendAccept(c, t); return; }
            Map<String, Object> b = msg("reject", m.id);
            b.put("why", "the files changed or the acceptance expired; send them again");
            c.json(b); return;
        }

        // More than eight offers awaiting an answer are refused, so a peer cannot queue unlimited
        // prompts.
        int waiting = 0;
        for (Transfer x : list()) if (x.state == State.WAITING && !x.outgoing) waiting++;
        if (waiting >= 8) {
            Map<String, Object> b = msg("reject", m.id);
            b.put("why", "too many pending requests");
            c.json(b); return;
        }
        t = new Transfer(m.id, false, m);
        transfers.put(t.id, t);
        changed();
        // An offer answering a pull this device asked for is accepted without asking again.
        if (myPulls.remove(str(r, "pull"))) {
            final Transfer pt = t;
            // Accepted on its own thread; if that fails, the transfer is marked FAILED and a
            // reject is sent.
            new Thread(() -> { try { accept(pt.id); }
                               catch (IOException e) { pt.state = State.FAILED; pt.error = String.valueOf(e.getMessage());
                                   try { reject(pt.id); pt.state = State.FAILED; } catch (IOException x) { } changed(); } }).start();
            return;
        }
        // Hands the new WAITING transfer to the UI, which answers with accept or reject.
        onOffer.accept(t);   // ask the user
    }

    /**
     * Checks free space for the full total, saves the acceptance record with its digest and time,
     * creates the sidecar folder, then replies.
     */
    public void accept(String idHex) throws IOException {
        Transfer t = find(idHex); Conn c = conn;
        if (t == null || t.outgoing || c == null) return;
        if (store.freeSpace() < t.m.total()) throw new IOException("Not enough free space on this device.");
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("m", t.m.toMap()); stored.put("digest", t.m.digest());
        stored.put("acceptedMs", System.currentTimeMillis());
        writeAtomic(new File(recvDir, idHex + ".json"), Json.write(stored));
        new File(recvDir, idHex).mkdirs();
        // onStart refuses files of a transfer that was not accepted.
        t.accepted = true;
        sendAccept(c, t);
    }

    /**
     * Marks the transfer REJECTED locally even when disconnected; the message to the peer is sent
     * only while the link is up.
     */
    public void reject(String idHex) throws IOException {
        Transfer t = find(idHex); Conn c = conn;
        if (t == null || t.outgoing) return;
        t.state = State.REJECTED; changed();
        if (c != null && !c.dead) {
            Map<String, Object> b = msg("reject", idHex);
            b.put("why", "The other device declined.");
            c.json(b);
        }
    }

    // Per-chunk hash sidecar "<index>.h" for one file of a received transfer.
    private File side(String idHex, int idx) { return new File(new File(recvDir, idHex), idx + ".h"); }
    /** Short tag naming this transfer's parts in the store. */
    private static String tag(Transfer t) { return t.id.substring(0, 8); }

    /**
     * Rebuilds progress from the done journal and the verified sidecar prefixes, checks space for
     * what is left, then sends accept with "have" and "done".
     */
    private void sendAccept(Conn c, Transfer t) throws IOException {
        // Waits for pending hash checks so the journal read next includes files that are still
        // being verified.
        while (verifying.get() > 0) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IOException(e); }
        }
        t.doneFiles.clear();
        // The journal on disk is authoritative here; earlier in-memory entries are replaced.
        t.doneFiles.addAll(journal(new File(recvDir, t.id + ".done")));
        t.results.clear(); t.aborted.clear(); t.filesFailed.set(0); t.error = "";
        // Per file: Base64 of the chunk hashes already verified on disk.
        Map<String, Object> have = new LinkedHashMap<>();
        long resumed = 0;
        for (int i = 0; i < t.m.files.size(); i++) {
            if (t.doneFiles.contains(i)) {
                t.results.put(i, true); resumed += t.m.files.get(i).size; continue;
            }
            // Hashes of whole chunks still on disk for a partly received file; null or empty when
            // there is nothing to resume.
            byte[] good = verifiedPrefix(t, i);
            if (good != null && good.length > 0) {
                have.put(String.valueOf(i), Base64.getEncoder().encodeToString(good));
                // Each kept hash stands for one full chunk: 3 hashes count as 12 MiB.
                resumed += (long) (good.length / 32) * CHUNK;
            }
        }
        // Only the bytes still missing must fit, so a large resumed transfer can proceed on a
        // nearly full device.
        if (store.freeSpace() < t.m.total() - resumed) {
            Map<String, Object> b = msg("reject", t.id);
            b.put("why", "Not enough free space on the receiving device.");
            c.json(b);
            t.state = State.FAILED; t.error = "Not enough free space."; changed();
            return;
        }
        // Progress starts from what is already on disk, so the UI does not count from zero after a
        // resume.
        t.doneBytes.set(resumed); t.filesOk.set(t.doneFiles.size());
        t.state = State.RUNNING; changed();
        Map<String, Object> b = msg("accept", t.id);
        b.put("have", have);
        b.put("done", new ArrayList<>(t.doneFiles));
        c.json(b);
    }

    /**
     * Keeps as many leading hashes as both the sidecar and the part on disk cover, and re-checks
     * only the last of them. Any read error returns null, so the file is sent again from offset 0.
     */
    private byte[] verifiedPrefix(Transfer t, int idx) {
        try {
            File aside = side(t.id, idx);
            if (!aside.exists()) return null;
            FileEntry f = t.m.files.get(idx);
            long stored = store.partLength(f.path, tag(t));
            if (stored < 0) return null;
            byte[] sides = Files.readAllBytes(aside.toPath());
            // Example: a 160-byte sidecar (5 hashes) and a 13 MiB part give min(5, 3) = 3 kept
            // chunks.
            int limit = (int) Math.min(sides.length / 32, stored / CHUNK);
            if (limit > 0) {
                // Re-check the last kept chunk against its recorded hash.
                byte[] buf = new byte[CHUNK];
                try (InputStream in = store.readPart(f.path, tag(t))) {
                    // Skips to the start of the last kept chunk, so only that chunk is re-read and
                    // re-hashed.
                    skip(in, (long) (limit - 1) * CHUNK);
                    int n = readFull(in, buf, CHUNK);
                    if (n != CHUNK || !Arrays.equals(sha(buf, 0, n),
                            Arrays.copyOfRange(sides, 32 * (limit - 1), 32 * limit)))
                        limit--;
                }
            }
            // The returned length is limit × 32; the sender compares it hash by hash with its own
            // chunks.
            return Arrays.copyOf(sides, limit * 32);
        } catch (IOException e) { return null; }
    }

    /**
     * Opens the part for one file at the sender's offset. An invalid start ends the connection; a
     * storage error fails only that file.
     */
    private void onStart(Conn c, Transfer t, int idx, long offset) throws IOException {
        if (!t.accepted || idx < 0 || idx >= t.m.files.size() || t.doneFiles.contains(idx))
            throw new IOException("start for a file that was not accepted");
        FileEntry f = t.m.files.get(idx);
        // The offset must be chunk-aligned and within the file. Example: for a 10 MiB file, 0, 4
        // MiB and 8 MiB are the allowed offsets.
        if (offset < 0 || offset > f.size || offset % CHUNK != 0)
            throw new IOException("bad resume offset");
        // Any part still open from an earlier file is closed before the new one replaces it.
        closePart(t);
        // Clearing aborted lets a retried file receive chunks again.
        t.aborted.remove(idx);
        try {
            // A resume offset past the bytes actually stored would leave a gap, so it fails the
            // file.
            if (offset > 0 && store.partLength(f.path, tag(t)) < offset)
                throw new IOException("resume offset beyond the data on disk");
            Sink part = store.openPart(f.path, tag(t), offset);
            OutputStream side = null;
            // Only files over one chunk get a sidecar. Smaller files have none, so verifiedPrefix
            // finds nothing and they restart from 0.
            if (f.size > CHUNK) {
                File aside = side(t.id, idx);
                aside.getParentFile().mkdirs();
                byte[] old = aside.exists() ? Files.readAllBytes(aside.toPath()) : new byte[0];
                // Keeps one hash per chunk below the offset: offset 8 MiB gives 2 chunks, so 64
                // bytes are kept.
                int keep = (int) (offset / CHUNK * 32);
                if (old.length < keep) throw new IOException("resume state damaged");
                // Cutting the sidecar to the kept hashes keeps it in step with the part, since new
                // hashes are appended from here.
                Files.write(aside.toPath(), Arrays.copyOf(old, keep));
                side = new FileOutputStream(aside, true);
            }
            // Set together under the Transfer lock so closePart never sees a half-installed file.
            synchronized (t) { t.part = part; t.side = side; t.cur = idx; t.pos = offset; }
        } catch (IOException | RuntimeException e) {
            closePart(t); result(c, t, idx, false, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Writes one chunk frame already in buf: checks id, index, offset and hash, then appends the
     * payload to the open part and its hash to the sidecar.
     */
    private void onChunk(Conn c, byte[] buf, int len) throws IOException {
        Transfer t = find(hex(Arrays.copyOf(buf, 16)));
        if (t == null || t.outgoing) throw new IOException("chunk for an unknown transfer");
        // Header layout inside buf: id in bytes 0–15, index in bytes 16–19, offset in bytes 20–27,
        // SHA-256 in bytes 28–59, payload from byte 60.
        int idx = ((buf[16] & 0xFF) << 24) | ((buf[17] & 0xFF) << 16)
                | ((buf[18] & 0xFF) << 8) | (buf[19] & 0xFF);
        long off = 0; for (int i = 0; i < 8; i++) off = (off << 8) | (buf[20 + i] & 0xFF);
        // Chunks for a file that already failed can still be in flight; they are dropped without
        // error.
        if (t.aborted.containsKey(idx)) return;
        int chunkLen = len - HEADER;
        // A chunk must be for the file opened by start and begin exactly at the next expected
        // offset, without passing the file size. Anything else ends the connection.
        if (t.cur != idx || off != t.pos || idx < 0 || idx >= t.m.files.size()
                || off + chunkLen > t.m.files.get(idx).size)
            throw new IOException("chunk out of order");
        // A hash mismatch fails only this file; the sidecar still holds the good chunks before it,
        // so a retry resumes there.
        byte[] h = sha(buf, HEADER, chunkLen);
        if (!Arrays.equals(h, Arrays.copyOfRange(buf, 28, 60))) {
            closePart(t); result(c, t, idx, false, "a chunk failed its integrity check; retry to continue from the last good chunk");
            return;
        }
        try {
            t.part.write(buf, HEADER, chunkLen);
            // The sidecar gets the hash only after the part write succeeded, so each stored hash
            // has its chunk behind it.
            if (t.side != null) t.side.write(h);
            t.pos += chunkLen; t.doneBytes.addAndGet(chunkLen); t.chunkReceived.addAndGet(chunkLen);
            // Every 64 chunks: flush the part and sidecar, and check free space.
            if (++t.sinceCheck >= 64) { t.sinceCheck = 0; t.part.flush(); if (t.side != null) t.side.flush();
                // The space check runs against one more chunk, so a full device fails the file
                // early instead of on a later write.
                if (store.freeSpace() < chunkLen) throw new IOException("This device's storage is full."); }
        } catch (IOException | RuntimeException e) {
            closePart(t); result(c, t, idx, false, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Called when the sender has sent a file's last chunk. It closes the part and queues a full
     * re-read and SHA-256 check against the sender's digest.
     */
    private void onEnd(Conn c, Transfer t, int idx, String shaHex) throws IOException {
        if (t.aborted.containsKey(idx)) return;
        // Every byte must have arrived in order before the file can be checked.
        if (t.cur != idx || t.pos != t.m.files.get(idx).size)
            throw new IOException("file ended early");
        // Closing flushes the part, so the verifier reads everything that was written.
        closePart(t);
        // Counted before queueing so sendAccept cannot miss a check that has not started yet.
        verifying.incrementAndGet();
        FileEntry f = t.m.files.get(idx);
        verify.execute(() -> {
            String why = ""; boolean ok = false;
            try {
                MessageDigest d = md();
                byte[] buf = new byte[1 << 20]; int n;
                try (InputStream in = store.readPart(f.path, tag(t))) {
                    while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
                }
                // Compared ignoring case, since the sender's hex may differ in letter case.
                if (hex(d.digest()).equalsIgnoreCase(shaHex)) {
                    // On a match the part is finished with the sender's mtime, the index is added
                    // to the done journal, and the sidecar is no longer needed.
                    store.finishPart(f.path, tag(t), f.mtime);
                    append(new File(recvDir, t.id + ".done"), idx);
                    side(t.id, idx).delete();
                    ok = true;
                } else {
                    why = "the finished file failed its SHA-256 check; retry to send it again";
                    // On a mismatch both the part and the sidecar are deleted, so a retry sends
                    // the file from the start.
                    store.deletePart(f.path, tag(t)); side(t.id, idx).delete();
                }
            } catch (IOException | RuntimeException e) { why = String.valueOf(e.getMessage()); }
            // Decremented before the result is sent, so a following accept need not wait on the
            // send.
            verifying.decrementAndGet();
            // Runs on the verify thread. If the connection is gone the result is only recorded
            // here.
            try { result(c, t, idx, ok, why); } catch (IOException ignored) { }
        });
    }

    /**
     * Records a file outcome on the receiving side and tells the sender. Once every file has an
     * outcome, the transfer becomes DONE (and its records are deleted) or FAILED.
     */
    private void result(Conn c, Transfer t, int idx, boolean ok, String err) throws IOException {
        if (ok) { t.doneFiles.add(idx); t.filesOk.incrementAndGet(); }
        else { t.aborted.put(idx, true); t.filesFailed.incrementAndGet(); t.error = err; }
        t.results.put(idx, ok);
        try {
            if (!c.dead) {
                Map<String, Object> b = msg("result", t.id);
                b.put("i", idx); b.put("ok", ok); b.put("err", err);
                c.json(b);
            }
        } catch (Lost ignored) { }

        // Counts entries, not successes, so one failed file makes the transfer FAILED only after
        // all the others have reported.
        if (t.results.size() >= t.m.files.size()) {
            boolean all = true;
            for (boolean v : t.results.values()) all &= v;
            if (all) { t.state = State.DONE; deleteRecv(t); }
            else t.state = State.FAILED;
        }
        changed();
    }

    /**
     * Removes the acceptance record, done journal and sidecar folder; the finished or deleted
     * parts live in the store.
     */
    private void deleteRecv(Transfer t) {
        new File(recvDir, t.id + ".json").delete();
        new File(recvDir, t.id + ".done").delete();
        File d = new File(recvDir, t.id);
        File[] fs = d.listFiles();
        if (fs != null) for (File x : fs) x.delete();
        d.delete();
    }

    // ---- control + queries ---------------------------------------------

    private void tell(String type, String id) {
        // Best-effort notice to the peer; a missing or dead connection makes it a no-op.
        Conn c = conn;
        if (c == null || c.dead) return;
        try { c.json(msg(type, id)); } catch (IOException ignored) { }
    }

    /**
     * Only RUNNING transfers pause. The local worker, or the peer, waits on the paused flag
     * between chunks.
     */
    public void pause(String id) {
        Transfer t = find(id);
        if (t == null || t.state != State.RUNNING) return;
        t.paused = true; t.state = State.PAUSED; tell("pause", id); changed();
    }

    /**
     * A paused transfer resumes on both sides. For an outgoing transfer in any other state this
     * tries a retry instead.
     */
    public void resume(String id) {
        Transfer t = find(id);
        if (t == null) return;
        if (t.state == State.PAUSED) {
            t.paused = false; t.state = State.RUNNING;
            synchronized (t.signal) { t.signal.notifyAll(); } tell("resume", id); changed();
        } else if (t.outgoing) retry(id);
    }

    /**
     * The peer is told before local cleanup, so both sides stop the same transfer.
     */
    public void cancel(String id) {
        Transfer t = find(id);
        if (t == null) return;
        tell("cancel", id);
        cancelLocal(t);
    }

    /**
     * Sets cancelled before notifying, so waiting workers see it when they wake.
     */
    private void cancelLocal(Transfer t) {
        t.state = State.CANCELLED; t.cancelled = true;
        synchronized (t.signal) { t.signal.notifyAll(); }
        if (t.outgoing) deleteSend(t);
        else {
            closePart(t);
            // Delete partial data — but only for a transfer that was actually accepted.
            if (t.accepted)
                for (int i = 0; i < t.m.files.size(); i++)
                    if (!t.doneFiles.contains(i)) {
                        try { store.deletePart(t.m.files.get(i).path, tag(t)); } catch (IOException ignored) { }
                    }
            deleteRecv(t);
        }
        changed();
    }

    /** Remove a transfer from the list when the user dismisses it. */
    public void forget(String id) { transfers.remove(id); changed(); }

    /** True while any interrupted transfer still has work to continue. */
    public boolean unfinished() {
        // Counts outgoing transfers and accepted incoming ones; an INTERRUPTED incoming offer that
        // was never accepted has nothing to resume.
        for (Transfer t : transfers.values())
            if (t.state == State.INTERRUPTED && (t.outgoing || t.accepted)) return true;
        return false;
    }

    // ---- small types ----------------------------------------------------

    private static final class Lost extends IOException { }

    /**
     * One live socket: buffered streams, a dead flag that every loop checks, and write timing for
     * the keepalive thread. Writes from different threads go through the out lock.
     */
    private final class Conn {
        final Socket s;
        final InputStream in;
        final DataOutputStream out;
        volatile boolean dead;
        /** System.nanoTime() when the current write began, 0 when idle. Lets the keepalive
         *  watchdog kill a connection whose write is stuck past the silence window. */
        volatile long writingSince;
        /** The peer's protocol version, from its hello. */
        volatile int peerVersion = 1;

        Conn(Socket s) throws IOException {
            this.s = s;
            // SLICE-sized buffers match the slice size used for chunk reads and writes.
            this.in = new BufferedInputStream(s.getInputStream(), SLICE);
            this.out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), SLICE));
        }

        /**
         * Frames are written under the out lock because the reader thread, workers, the guard and
         * the verify executor all send on the same stream. A write error kills the connection and
         * throws Lost.
         */
        void json(Map<String, Object> m) throws IOException {
            byte[] b = Json.write(m).getBytes(StandardCharsets.UTF_8);
            try {
                synchronized (out) {
                    writingSince = System.nanoTime();
                    out.writeByte(1); out.writeInt(b.length); out.write(b); out.flush();
                    writingSince = 0;
                }
            } catch (IOException e) { kill(); throw new Lost(); }
        }

        /**
         * Per-connection keepalive: while no write is in progress, ping on a timer; if a write
         * has been stuck past the silence window, tear the connection down. Only peers of
         * version 2 or newer are pinged.
         */
        void guard() {
            // Sleeps half the ping interval, clamped to 50–1000 ms: the default 5000 ms gives 1000
            // ms.
            Thread t = new Thread(() -> {
                long lastPing = System.nanoTime();
                while (!dead) {
                    try { Thread.sleep(Math.max(50, Math.min(1000, pingEveryMs / 2))); }
                    catch (InterruptedException e) { break; }
                    if (dead || peerVersion < 2) continue;
                    long now = System.nanoTime();
                    long since = writingSince;
                    // A write busy for longer than silenceMs (30,000,000,000 ns by default) means
                    // the peer stopped reading, so the connection is killed.
                    if (since != 0 && now - since > (long) silenceMs * 1_000_000) { kill(); return; }
                    // No ping is queued behind a write in progress or while the test freeze is on.
                    if (testFreeze || since != 0) continue;          // do not add to a backlog
                    // Pings go at most every pingEveryMs; the peer ignores the "ping" type, and
                    // the traffic keeps its read timeout from expiring.
                    if (now - lastPing >= (long) pingEveryMs * 1_000_000) {
                        try { json(msg("ping", "")); } catch (IOException e) { break; }
                        lastPing = now;
                    }
                }
            }, "transfer-guard");
            t.setDaemon(true); t.start();
        }

        /**
         * Writes one chunk frame under the out lock so no JSON frame can land in the middle of a
         * payload.
         */
        void chunk(byte[] id, int idx, long offset, byte[] h, byte[] buf, int len, Transfer t) throws IOException {
            try {
                synchronized (out) {
                    // The length field counts the 60-byte header plus the payload, matching the
                    // range check in run.
                    out.writeByte(2); out.writeInt(HEADER + len); out.write(id);
                    out.writeInt(idx); out.writeLong(offset); out.write(h);
                    // Write in slices so throttling and progress work within a chunk.
                    for (int pos = 0; pos < len; pos += SLICE) {
                        int n = Math.min(SLICE, len - pos);
                        // Throttling sleeps while writingSince is 0, so a throttled transfer never
                        // looks like a stuck write to the guard.
                        throttle(n);                // while writingSince is zero, not counted as a stuck write
                        writingSince = System.nanoTime();
                        out.write(buf, pos, n);
                        writingSince = 0;
                        t.liveBytes.addAndGet(n);
                    }
                    writingSince = System.nanoTime();
                    out.flush();
                    writingSince = 0;
                }
            } catch (IOException e) { kill(); throw new Lost(); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); kill(); throw new Lost(); }
        }

        /**
         * Closing the socket also unblocks a reader waiting in run, which then runs its cleanup.
         */
        void kill() { dead = true; try { s.close(); } catch (IOException ignored) { } }
    }

    /**
     * Callbacks for browse and pull replies, called on the connection's reader thread.
     */
    public interface ListingHandler { void onListing(String path, List<Entry> items, boolean denied, String err); }
    public interface PullHandler { void onPull(boolean denied, String err); }

    /** Fired when the UI should refresh; keep it cheap. */
    public volatile Runnable onChange = () -> { };
    /**
     * Called on the reader thread for each new offer that needs a user decision.
     */
    public volatile Consumer<Transfer> onOffer = t -> { };
    // Browse-and-pull: pending request ids and this session's own pull ids.
    private final Map<String, ListingHandler> listings = new ConcurrentHashMap<>();
    /**
     * Pending pull callbacks by request id; onPulled removes each when its reply arrives.
     */
    private final Map<String, PullHandler> pulls = new ConcurrentHashMap<>();
    /**
     * Pull ids this device sent; an offer carrying one as "pull" is accepted without asking.
     */
    private final Set<String> myPulls = ConcurrentHashMap.newKeySet();
    /**
     * Counter for request ids, so two browses or pulls never share an id within this core.
     */
    private final AtomicLong reqs = new AtomicLong();

    /** Ask the PC for the items in a shared folder. */
    public void browse(String path, ListingHandler handler) throws IOException {
        Conn c = conn;
        if (c == null || c.dead) throw new IOException("Not connected to the PC.");
        // The "b" prefix and counter give "b1", "b2", … as request ids.
        String id = "b" + reqs.incrementAndGet();
        listings.put(id, handler);
        Map<String, Object> body = msg("browse", "");
        body.put("req", id); body.put("path", path);
        c.json(body);
    }

    /** Ask the PC to send these shared files/folders to this device. */
    public void pull(List<String> paths, PullHandler handler) throws IOException {
        Conn c = conn;
        if (c == null || c.dead) throw new IOException("Not connected to the PC.");
        // The random UUID part keeps pull ids unique across sessions, since onOffer trusts an
        // offer whose "pull" field matches.
        String id = "p" + reqs.incrementAndGet() + "-" + UUID.randomUUID();
        myPulls.add(id);   // the matching offer is accepted without asking again
        pulls.put(id, handler);
        Map<String, Object> body = msg("pull", "");
        body.put("req", id); body.put("paths", paths);
        c.json(body);
    }

    @SuppressWarnings("unchecked")
    private void onListing(Map<String, Object> r) {
        // Removing the handler means each reply is delivered at most once; replies for unknown ids
        // are dropped.
        ListingHandler h = listings.remove(str(r, "req"));
        if (h == null) return;
        List<Entry> items = new ArrayList<>();
        if (r.get("items") instanceof List)
            for (Map<String, Object> it : (List<Map<String, Object>>) r.get("items"))
                items.add(new Entry(str(it, "n"), str(it, "p"),
                        Boolean.TRUE.equals(it.get("d")), it.get("s") instanceof Long ? (Long) it.get("s") : 0L));
        h.onListing(str(r, "path"), items, Boolean.TRUE.equals(r.get("denied")), str(r, "err"));
    }

    /**
     * Called once per pull reply, with whether the PC refused and any error text.
     */
    private void onPulled(Map<String, Object> r) {
        PullHandler h = pulls.remove(str(r, "req"));
        if (h != null) h.onPull(Boolean.TRUE.equals(r.get("denied")), str(r, "err"));
    }
    /**
     * Name from the peer's latest hello; "" until one arrives.
     */
    public volatile String peerName = "";

    /**
     * A snapshot copy, so callers can iterate while transfers change.
     */
    public List<Transfer> list() { return new ArrayList<>(transfers.values()); }
    public Transfer find(String id) { return id == null ? null : transfers.get(id); }
    public boolean connected() { Conn c = conn; return c != null && !c.dead; }
    /** Drop the current connection; run's finally marks live work INTERRUPTED. */
    public void disconnect() { Conn c = conn; if (c != null) c.kill(); }

    /**
     * Errors thrown by the UI callback are swallowed, so they cannot break the transfer path that
     * called this.
     */
    private void changed() { try { onChange.run(); } catch (RuntimeException ignored) { } }

    // ---- tiny durable helpers -------------------------------------------

    /** Crash-safe write: temp file, then rename. */
    private static void writeAtomic(File dest, String text) throws IOException {
        // The text goes to "<dest>.tmp" and is then renamed. If the first rename fails, the old
        // destination is deleted and the rename tried again before giving up.
        File tmp = new File(dest.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(dest)) {
            dest.delete();
            if (!tmp.renameTo(dest)) throw new IOException("cannot save state");
        }
    }

    /**
     * Reads a done journal with one index per line. A missing file gives an empty set; on a
     * malformed line, the indices read before it are kept.
     */
    private static Set<Integer> journal(File f) {
        Set<Integer> r = new HashSet<>();
        try {
            if (f.exists())
                for (String line : Files.readAllLines(f.toPath()))
                    if (!line.trim().isEmpty()) r.add(Integer.parseInt(line.trim()));
        } catch (IOException | NumberFormatException ignored) { }
        return r;
    }

    /**
     * Appends one index and newline, so earlier entries stay valid if a write is cut short.
     */
    private static void append(File f, int idx) throws IOException {
        try (FileOutputStream write = new FileOutputStream(f, true)) {
            write.write((idx + "\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    @SuppressWarnings("unchecked")
    private void loadState() {
        // Restores every saved transfer as INTERRUPTED: outgoing ones with their sources, incoming
        // ones as already accepted.
        File[] outgoing = sendDir.listFiles((dir, name) -> name.endsWith(".json"));
        File[] incoming = recvDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (outgoing != null) for (File f : outgoing) {
            try {
                Map<String, Object> d = Json.object(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                Manifest m = Manifest.from((Map<String, Object>) d.get("m"));
                // Saved manifests are checked again with Rules; a record that fails, or cannot be
                // parsed, is skipped.
                if (Rules.check(m) != null) continue;
                Transfer t = new Transfer(m.id, true, m);
                t.sources = new ArrayList<>();
                for (Object s : (List<Object>) d.get("sources")) t.sources.add((String) s);
                t.state = State.INTERRUPTED;
                restoreDone(t, new File(sendDir, m.id + ".done"));
                transfers.put(m.id, t);
            } catch (Exception ignored) { }
        }
        if (incoming != null) for (File f : incoming) {
            try {
                Map<String, Object> d = Json.object(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                Manifest m = Manifest.from((Map<String, Object>) d.get("m"));
                if (Rules.check(m) != null) continue;
                Transfer t = new Transfer(m.id, false, m);
                // Incoming records are only written by accept, so a restored one counts as
                // accepted and onStart will take its files.
                t.accepted = true;
                t.state = State.INTERRUPTED;
                restoreDone(t, new File(recvDir, m.id + ".done"));
                transfers.put(m.id, t);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Refills doneFiles from the journal and sums the sizes of in-range indices as completed
     * bytes.
     */
    private void restoreDone(Transfer t, File done) {
        long sum = 0;
        t.doneFiles.addAll(journal(done));
        for (int i : t.doneFiles) if (i >= 0 && i < t.m.files.size()) sum += t.m.files.get(i).size;
        t.doneBytes.set(sum); t.filesOk.set(t.doneFiles.size());
    }

    /**
     * One item of a browse listing: display name, path to use in later browse or pull calls,
     * folder flag and size in bytes.
     */
    public static final class Entry {
        public final String name;
        public final String path;
        public final boolean dir;
        public final long size;

        Entry(String name, String path, boolean dir, long size) {
            this.name = name;
            this.path = path;
            this.dir = dir;
            this.size = size;
        }
    }
}
