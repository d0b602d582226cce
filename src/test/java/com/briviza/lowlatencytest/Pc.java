package com.briviza.lowlatencytest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import stubs.HomeWifi;

/** The PC stand-in, started inside the home Wi-Fi's namespace, driven through its console. */
final class Pc implements AutoCloseable {
    private final Process process;
    private final BlockingDeque<String> lines = new LinkedBlockingDeque<>();
    volatile String link;
    /** The v2 link, naming the PC's host names; only with --internet. */
    volatile String internetLink;

    Pc(String... options) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "silapc",
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("pc.classpath"),
                "stubs.PcHost", "--address", HomeWifi.pcAddress()));
        cmd.addAll(Arrays.asList(options));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("Pairing link: ")) link = line.substring(14);
                    if (line.startsWith("Pairing link v2: ")) internetLink = line.substring(17);
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("Connect link: ");
    }

    /** Waits for the PC to print a line that starts so, passing over the lines before it. */
    String await(String start) throws Exception {
        return await(start, false);
    }

    /** With keep, the lines passed over are kept for a later await. The phone's main looper goes on meanwhile. */
    private String await(String start, boolean keep) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        List<String> passed = new ArrayList<>();
        for (String line; System.currentTimeMillis() < end; ) {
            line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (line != null && line.startsWith(start)) {
                for (int i = passed.size() - 1; keep && i >= 0; i--) lines.addFirst(passed.get(i));
                return line;
            }
            if (line != null) passed.add(line);
        }
        throw new AssertionError("The PC did not print " + start);
    }

    /** Whether the PC has printed a line that starts so, passing over the lines before it; without waiting. */
    boolean printed(String start) {
        for (String line; (line = lines.poll()) != null; ) {
            if (line.startsWith(start)) return true;
        }
        return false;
    }

    /** Types a command on the PC's console. */
    void say(String command) throws Exception {
        OutputStream in = process.getOutputStream();
        in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        await("Done: " + command, true);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
