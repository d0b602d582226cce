/*
 * Picks an HEVC decoder name from a list of codec descriptions. The first candidate named QUALCOMM
 * that passes the filters wins outright; otherwise the first candidate that passes wins.
 */
package com.briviza.lowlatencytest.session;

import java.util.List;

/** Chooses the HEVC decoder, preferring the Qualcomm hardware decoder. */
public final class HevcDecoderChoice {
    public static final String QUALCOMM = "OMX.qcom.video.decoder.hevc";

    private HevcDecoderChoice() {}

    /**
     * Describes one codec for pick, which reads only these flags and the name.
     */
    public static final class Candidate {
        public final String name;
        public final boolean encoder;
        public final boolean hardware;
        public final boolean softwareOnly;
        public final boolean secureRequired;
        public final boolean formatSupported;

        public Candidate(String name, boolean encoder, boolean hardware, boolean softwareOnly,
                         boolean secureRequired, boolean formatSupported) {
            this.name = name;
            this.encoder = encoder;
            this.hardware = hardware;
            this.softwareOnly = softwareOnly;
            this.secureRequired = secureRequired;
            this.formatSupported = formatSupported;
        }
    }

    /** Returns the vendor decoder when usable, otherwise the first usable candidate, or null if none is usable. */
    public static String pick(List<Candidate> candidates) {
        String fallback = null;
        for (Candidate candidate : candidates) {
            // A candidate is usable only if it is a decoder, hardware-backed and not
            // software-only, needs no secure path and supports the format; any other candidate is
            // skipped.
            if (candidate.encoder) continue;
            if (!candidate.hardware || candidate.softwareOnly) continue;
            if (candidate.secureRequired || !candidate.formatSupported) continue;
            if (QUALCOMM.equals(candidate.name)) return candidate.name;
            if (fallback == null) fallback = candidate.name;
        }
        return fallback;
    }
}
