/*
 * Accepts only VP8, H264 or H265 as codec names, ignoring case; null and every other name are
 * rejected.
 */
package com.briviza.lowlatencytest.session;

/** Codecs the native receiver accepts. */
public final class ReceiverCodecPolicy {
    private ReceiverCodecPolicy() { }

    public static boolean allowed(String codec) {
        return "VP8".equalsIgnoreCase(codec) || "H264".equalsIgnoreCase(codec)
                || "H265".equalsIgnoreCase(codec);
    }
}
