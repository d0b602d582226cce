/*
 * Decorates another decoder factory so that the codec list and decoder creation agree: H265 is
 * withheld from both unless the constructor flag is true, and every other codec passes through
 * unchanged.
 */
package com.briviza.lowlatencytest.session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;

/**
 * Hides H265 unless Main level 5 decoding was verified; once verified, H265 is
 * advertised with profile-id 1, tier-flag 0 and level-id 150.
 */
public final class HevcLevel5DecoderFactory implements VideoDecoderFactory {
    private final VideoDecoderFactory hardware;
    private final boolean verifiedLevel5;

    public HevcLevel5DecoderFactory(VideoDecoderFactory hardware, boolean verifiedLevel5) {
        this.hardware = hardware;
        this.verifiedLevel5 = verifiedLevel5;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        for (VideoCodecInfo codec : hardware.getSupportedCodecs()) {
            if (!"H265".equalsIgnoreCase(codec.name)) {
                codecs.add(codec);
                continue;
            }
            if (!verifiedLevel5) continue;
            // Copies the hardware codec's params into a new insertion-ordered map. The three puts
            // then replace any profile, tier or level keys already present without touching the
            // wrapped factory's map, and other keys keep their order.
            Map<String, String> parameters = new LinkedHashMap<>(codec.params);
            parameters.put("profile-id", "1");
            parameters.put("tier-flag", "0");
            parameters.put("level-id", "150");
            codecs.add(new VideoCodecInfo(codec.name, parameters, codec.scalabilityModes));
        }
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
        // Returning null refuses the decoder, which matches the omission of H265 from
        // getSupportedCodecs. The name check ignores case, as the listing does.
        if ("H265".equalsIgnoreCase(codecInfo.name) && !verifiedLevel5) return null;
        return hardware.createDecoder(codecInfo);
    }
}
