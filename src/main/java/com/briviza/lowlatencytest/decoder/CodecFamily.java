/*
 * Pairs each of the five video codec families the app reports on with a display label and its
 * platform MIME string.
 */
package com.briviza.lowlatencytest.decoder;

import android.media.MediaFormat;

public enum CodecFamily {
    AVC("H.264 / AVC", MediaFormat.MIMETYPE_VIDEO_AVC),
    HEVC("H.265 / HEVC", MediaFormat.MIMETYPE_VIDEO_HEVC),
    VP8("VP8", MediaFormat.MIMETYPE_VIDEO_VP8),
    VP9("VP9", MediaFormat.MIMETYPE_VIDEO_VP9),
    AV1("AV1", MediaFormat.MIMETYPE_VIDEO_AV1);

    public final String label;
    public final String mime;

    CodecFamily(String label, String mime) {
        this.label = label;
        this.mime = mime;
    }

    public static CodecFamily fromMime(String value) {
        // The MIME match ignores case; any MIME outside these five gives null, which callers use
        // to skip that type.
        for (CodecFamily family : values()) if (family.mime.equalsIgnoreCase(value)) return family;
        return null;
    }
}
