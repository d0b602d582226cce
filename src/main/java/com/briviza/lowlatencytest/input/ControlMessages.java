/*
 * Serializes input control requests as single-line JSON strings and reads back the id and error of
 * an acknowledgement. Every builder validates its arguments and then calls request(). request()
 * writes the shared envelope: the request id, the customUpstreamEvent type, the structure name,
 * and a structure object holding the version, kind, sequence, send time and optional normalized
 * coordinates. The wheel variants edit that output afterwards by cutting its closing braces and
 * appending extra fields. parseAck uses regular expressions rather than a JSON parser, so only the
 * first id and error fields found anywhere in the payload count.
 */
package com.briviza.lowlatencytest.input;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the customUpstreamEvent control messages ("briviza-input-v2") and
 * parses their acks.
 */
public final class ControlMessages {
    public static final String CHANNEL_LABEL = "control";
    public static final String STRUCTURE = "briviza-input-v2";
    public static final int VERSION = 2;

    private ControlMessages() {
    }

    /**
     * enable and disable carry no position; passing -1 makes request() skip the nx/ny fields.
     */
    public static String enable(long sequence, long monotonicMs) {
        return request(sequence, "enable", monotonicMs, -1, -1);
    }

    public static String disable(long sequence, long monotonicMs) {
        return request(sequence, "disable", monotonicMs, -1, -1);
    }

    public static String tap(long sequence, long monotonicMs, int nx, int ny) {
        checkCoordinates(nx, ny);
        return request(sequence, "tap", monotonicMs, nx, ny);
    }

    public static String rightClick(long sequence, long monotonicMs, int nx, int ny) {
        checkCoordinates(nx, ny);
        return request(sequence, "rclick", monotonicMs, nx, ny);
    }

    public static String hover(long sequence, long monotonicMs, int nx, int ny) {
        checkCoordinates(nx, ny);
        return request(sequence, "hover", monotonicMs, nx, ny);
    }

    public static String down(long sequence, long monotonicMs, int nx, int ny) {
        checkCoordinates(nx, ny);
        return request(sequence, "down", monotonicMs, nx, ny);
    }

    public static String move(long sequence, long monotonicMs, int nx, int ny) {
        checkCoordinates(nx, ny);
        return request(sequence, "move", monotonicMs, nx, ny);
    }

    public static String up(long sequence, long monotonicMs, int nx, int ny) {
        checkCoordinates(nx, ny);
        return request(sequence, "up", monotonicMs, nx, ny);
    }

    public static String wheel(long sequence, long monotonicMs, int nx, int ny, int steps, boolean up) {
        checkCoordinates(nx, ny);
        // steps must be 1 to 10, and it is sent together with up encoded as 1 or 0.
        if (steps < 1 || steps > 10) throw new IllegalArgumentException("steps");
        String base = request(sequence, "wheel", monotonicMs, nx, ny);
        StringBuilder wheel = new StringBuilder(base.length() + 40);
        // Drops the trailing "}}}" of the envelope so the extra fields land inside the structure
        // object, for example ..."ny":7}}} becomes ..."ny":7,"steps":3,"up":1}}}. This relies on
        // request() always ending with exactly those three braces.
        wheel.append(base, 0, base.length() - 3)
            .append(",\"steps\":").append(steps)
            .append(",\"up\":").append(up ? 1 : 0)
            .append("}}}");
        return wheel.toString();
    }

    public static String wheelDelta(long sequence, long monotonicMs, int nx, int ny,
                                    int delta, boolean up) {
        checkCoordinates(nx, ny);
        // Same splice as wheel but with a delta of 1 to 1200; both use kind "wheel" and differ
        // only in carrying delta or steps.
        if (delta < 1 || delta > 1200) throw new IllegalArgumentException("delta");
        String base = request(sequence, "wheel", monotonicMs, nx, ny);
        StringBuilder wheel = new StringBuilder(base.length() + 44);
        wheel.append(base, 0, base.length() - 3)
            .append(",\"delta\":").append(delta)
            .append(",\"up\":").append(up ? 1 : 0)
            .append("}}}");
        return wheel.toString();
    }

    /**
     * Both axes must lie in 0..TapMapper.NORM_MAX inclusive, endpoints allowed.
     */
    private static void checkCoordinates(int nx, int ny) {
        if (nx < 0 || ny < 0 || nx > TapMapper.NORM_MAX || ny > TapMapper.NORM_MAX) {
            throw new IllegalArgumentException("coordinate range");
        }
    }

    /**
     * The same sequence fills both the outer id and the inner seq, so an ack's id maps back to the
     * request that produced it. The sequence must be positive and the time non-negative. kind is
     * appended unescaped, and each caller here passes a fixed word.
     */
    static String request(long sequence, String kind, long monotonicMs, int nx, int ny) {
        if (sequence <= 0 || monotonicMs < 0) throw new IllegalArgumentException("seq/time");
        StringBuilder out = new StringBuilder(200);
        out.append("{\"id\":").append(sequence)
            .append(",\"request\":{\"type\":\"customUpstreamEvent\","
                + "\"structureName\":\"" + STRUCTURE + "\",\"structure\":{"
                + "\"v\":").append(VERSION)
            .append(",\"kind\":\"").append(kind).append("\",\"seq\":").append(sequence)
            .append(",\"sentMs\":").append(monotonicMs);
        // A negative nx means no coordinates. Every coordinate method rejects negatives first, so
        // only enable and disable leave out nx/ny.
        if (nx >= 0) out.append(",\"nx\":").append(nx).append(",\"ny\":").append(ny);
        // Closes structure, request and the outer object, in that order.
        out.append("}}}");
        return out.toString();
    }

    /**
     * Result of parseAck: the id echoed by the peer and the still-escaped error text.
     */
    public static final class Ack {
        public final long id;
        public final String error; // null = accepted

        Ack(long id, String error) {
            this.id = id;
            this.error = error;
        }
    }

    /**
     * Ack fields: id, and error (absent/null means accepted). parseAck returns
     * null for a null payload, one over 4096 chars, or one without an id.
     */
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d{1,18})");
    // Allows JSON escapes (\" and \\ etc) inside the error string; group 2 is
    // the still-escaped string body.
    private static final Pattern ERROR = Pattern.compile(
        "\"error\"\\s*:\\s*(null|\"((?:[^\"\\\\]|\\\\.){0,512})\")");

    /**
     * Returns null rather than throwing on unusable input. The id pattern admits at most 18
     * digits, so Long.parseLong cannot overflow, since 999999999999999999 is below Long.MAX_VALUE.
     */
    public static Ack parseAck(String payload) {
        if (payload == null || payload.length() > 4096) return null;
        Matcher idM = ID.matcher(payload);
        if (!idM.find()) return null;
        Matcher errM = ERROR.matcher(payload);
        String error = null;
        // A literal null error matches only group 1 and leaves group 2 null, so it counts as
        // accepted, as does a payload with no error field; any quoted string marks a rejection.
        if (errM.find() && errM.group(2) != null) error = errM.group(2);
        return new Ack(Long.parseLong(idM.group(1)), error);
    }
}
