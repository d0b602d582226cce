package com.briviza.lowlatencytest.session;

import java.util.Locale;

/**
 * Records when each connection step was reached and reports how long every
 * step took, once the first picture has arrived.
 */
final class ConnectTimeline {
    private final long startMs;
    /**
     * -1 marks a step not reached yet. Markers other than sign-in keep their first time.
     */
    private long reachedMs = -1;
    private long signedInMs = -1;
    private long startedMs = -1;
    private long offerMs = -1;
    private long iceMs = -1;
    private long pictureMs = -1;
    private String path = "";
    private String signIn = "";
    private String note = "";
    /** Time the user spent typing a code; not counted as connect time. */
    private long typingMs;

    ConnectTimeline(long startMs) {
        this.startMs = startMs;
    }

    synchronized void reached(long ms, boolean candidateIsHome) {
        // Only the first reach sets the time and the path.
        if (reachedMs < 0) {
            reachedMs = ms;
            path = candidateIsHome ? "home network" : "internet";
        }
    }

    /** Adds time spent typing; it is left out of the connect durations. */
    synchronized void typing(long ms) {
        // Negative times are ignored.
        typingMs += Math.max(0, ms);
    }

    synchronized void signedIn(long ms, boolean cachedSession) {
        // Unlike the other markers, a later sign-in replaces the earlier one.
        signedInMs = ms;
        signIn = cachedSession ? "no password (same session)" : "password";
    }

    synchronized void started(long ms) {
        if (startedMs < 0) startedMs = ms;
    }

    synchronized void offer(long ms) {
        if (offerMs < 0) offerMs = ms;
    }

    synchronized void ice(long ms) {
        if (iceMs < 0) iceMs = ms;
    }

    synchronized void picture(long ms) {
        if (pictureMs < 0) pictureMs = ms;
    }

    /** What made this connection different from the normal path. */
    synchronized void note(String text) {
        note = text == null ? "" : text;
    }

    /**
     * Total connect time plus the duration of each step. Null until the
     * picture is in.
     */
    String line() {
        synchronized (this) {
            if (pictureMs < 0) return null;
            // Typing is taken off the total. Start 0, picture at 9000 ms and 4000 ms of typing
            // give "connect 5.0 s".
            StringBuilder builder = new StringBuilder(String.format(Locale.US,
                    "connect %.1f s (", (pictureMs - startMs - typingMs) / 1000.0))
                    .append(path.isEmpty() ? "?" : path)
                    .append(signIn.isEmpty() ? "" : ", " + signIn);
            if (typingMs > 0) {
                builder.append(String.format(Locale.US, ", typing %.1f s not counted",
                        typingMs / 1000.0));
            }
            builder.append("): ")
                    .append(step("reach PC", startMs, reachedMs, 0)).append(", ")
                    .append(step("sign-in", reachedMs, signedInMs, typingMs)).append(", ")
                    .append(step("PC engine", signedInMs, startedMs, 0)).append(", ")
                    .append(step("stream offer", startedMs, offerMs, 0)).append(", ")
                    .append(step("network path", offerMs, iceMs, 0)).append(", ")
                    .append(step("first picture", iceMs, pictureMs, 0));
            if (!note.isEmpty()) {
                builder.append(" | ").append(note);
            }
            return builder.toString();
        }
    }

    /** Duration of one step, or "name ?" when a marker is missing. */
    private static String step(String name, long from, long to, long typedMs) {
        // A missing marker also makes the following step show "?", because that step starts from
        // it.
        if (from < 0 || to < 0) return name + " ?";
        // Never print a negative duration.
        long span = Math.max(0, to - from - typedMs);
        return String.format(Locale.US, "%s %.2f s", name, span / 1000.0);
    }
}
