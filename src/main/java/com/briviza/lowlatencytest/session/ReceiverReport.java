/*
 * Builds a multi-line, human-readable report from the fields of a StreamStats. Any null field
 * prints as "Unavailable", so missing metrics never show as "null". The final line is fixed text
 * and never reflects any field.
 */
package com.briviza.lowlatencytest.session;

import java.util.Locale;

/** Formats the receiver's metrics; physical display rate is unavailable. */
public final class ReceiverReport {
    private ReceiverReport() { }

    /**
     * Doubles are printed with two decimals using Locale.US, so the separator is always a dot:
     * 59.9412 becomes "59.94". Other values use String.valueOf.
     */
    private static String v(Object value) {
        return value == null ? "Unavailable" : value instanceof Double
                ? String.format(Locale.US, "%.2f", value) : String.valueOf(value);
    }

    /**
     * Fields are printed in a fixed order, one group per line. Doubles such as width appear with
     * two decimals, while other types print as they are.
     */
    public static String format(StreamStats s) {
        return "Native LAN video (receive only)"
                + "\nCodec: " + v(s.selectedCodec) + " | Decoder: " + v(s.decoderName)
                + " | Hardware: " + v(s.hardwareDecoder)
                + "\nICE: " + v(s.iceState) + " | Peer: " + v(s.peerState)
                + "\nRoute: " + v(s.connectionRoute)
                + "\nIncoming bps: " + v(s.bitrateBitsPerSecond)
                + " | RTT ms: " + v(s.rttMs) + " | Loss % (cumulative): " + v(s.packetLossPercent)
                + "\nVideo FPS (RTCStats decoded rate): " + v(s.fps)
                + " | Resolution: " + v(s.width) + "x" + v(s.height)
                + "\nDecoded frames (callback): " + v(s.decodedFrames)
                + " | EGL swaps: " + v(s.renderedFrames)
                + "\nEGL swap cadence FPS: " + v(s.renderSubmissionFps)
                + " | Largest swap gap ms: " + v(s.maxRenderGapMs)
                + "\nDropped (RTCStats): " + v(s.droppedFrames)
                + " | Freezes (RTCStats): " + v(s.freezes)
                + "\nJitter ms: " + v(s.jitterMs)
                + " | Jitter buffer mean ms: " + v(s.jitterBufferMs)
                + " | Decode mean ms: " + v(s.decodeLatencyMs)
                + "\nSession seconds: " + v(s.sessionDurationSeconds)
                + "\nPhysical display FPS / glass-to-glass latency: Unavailable";
    }
}
