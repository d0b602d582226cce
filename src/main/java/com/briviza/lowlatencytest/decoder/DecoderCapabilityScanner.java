/*
 * Walks every decoder the platform lists and builds one DecoderCapability per decoder and
 * supported MIME type that belongs to a CodecFamily. report then groups those entries under each
 * family, in CodecFamily declaration order, by matching them back through fromMime. Each
 * capability query is guarded, so a failing decoder records a warning instead of ending the scan.
 */
package com.briviza.lowlatencytest.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class DecoderCapabilityScanner {
    public List<DecoderCapability> scan() {
        List<DecoderCapability> result = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            // A decoder that supports several families produces one entry for each matching type.
            for (String type : info.getSupportedTypes()) {
                if (CodecFamily.fromMime(type) == null) continue;
                List<String> levels = new ArrayList<>();
                // These stay null when the query throws, and lowLatency also stays null below API
                // 30 (R), so the report shows Unavailable instead of No.
                Boolean hd = null, qhd = null, lowLatency = null;
                String warning = null;
                try {
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    hd = supports(caps.getVideoCapabilities(), 1920, 1080);
                    qhd = supports(caps.getVideoCapabilities(), 2560, 1440);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        lowLatency = caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                    }
                    if (caps.profileLevels != null) {
                        for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
                            // Raw constants are written in hex; for example, profile 8 with level
                            // 512 becomes "0x8/0x200".
                            levels.add("0x" + Integer.toHexString(level.profile)
                                    + "/0x" + Integer.toHexString(level.level));
                        }
                    }
                    if (caps.isFeatureRequired("secure-playback")) {
                        warning = "Requires secure playback; not an ordinary clear-stream decoder.";
                    }
                } catch (RuntimeException e) {
                    warning = "Capability query: " + e.getClass().getSimpleName();
                }
                result.add(new DecoderCapability(info.getName(), type, Codecs.hardware(info),
                        Codecs.softwareOnly(info), Codecs.vendor(info), hd, qhd,
                        lowLatency, levels, warning));
            }
        }
        return result;
    }

    /**
     * Returns null when the decoder has no video capabilities or the size check throws, so an
     * unanswered check never reads as unsupported.
     */
    private static Boolean supports(
            MediaCodecInfo.VideoCapabilities video, int width, int height) {
        if (video == null) return null;
        try {
            return video.areSizeAndRateSupported(width, height, 60.0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String report(List<DecoderCapability> capabilities) {
        StringBuilder out = new StringBuilder(
                "DECODER CAPABILITIES\nMetadata only; support is not measured throughput or latency.\n");
        for (CodecFamily family : CodecFamily.values()) {
            out.append('\n').append(family.label).append('\n');
            boolean found = false;
            for (DecoderCapability capability : capabilities) {
                // An entry whose MIME belongs to no family is never printed.
                if (family == CodecFamily.fromMime(capability.mimeType)) {
                    out.append(capability.report());
                    found = true;
                }
            }
            if (!found) out.append("No decoder advertised\n");
        }
        return out.toString();
    }
}
