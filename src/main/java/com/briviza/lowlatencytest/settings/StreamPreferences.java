/*
 * Holds immutable desktop streaming choices (quality, frame rate, codec and an optional bitrate)
 * and converts them to and from a string map. The constructor normalises its input, so deserialize
 * can pass through whatever it parsed and still get non-null enums and either a valid bitrate or
 * none.
 */
package com.briviza.lowlatencytest.settings;

import java.util.LinkedHashMap;
import java.util.Map;

/** User-requested desktop streaming settings. */
public final class StreamPreferences {
    public enum Quality { AUTO, P720, P1080, NATIVE }
    public enum Fps { AUTO, FPS30, FPS60 }
    public enum Codec { AUTO, H264, HEVC, VP8, AV1 }

    public final Quality quality;
    public final Fps fps;
    public final Codec codec;
    /**
     * Null means no custom bitrate; otherwise always positive and finite.
     */
    public final Double customBitrateMbps;

    public StreamPreferences(Quality quality, Fps fps, Codec codec, Double customBitrateMbps) {
        this.quality = quality != null ? quality : Quality.AUTO;
        this.fps = fps != null ? fps : Fps.AUTO;
        this.codec = codec != null ? codec : Codec.AUTO;
        // NaN, infinities, zero and negatives all become null, so -5.0 or 0.0 means no custom
        // bitrate.
        this.customBitrateMbps = customBitrateMbps != null && Double.isFinite(customBitrateMbps) && customBitrateMbps > 0
                ? customBitrateMbps : null;
    }

    public static StreamPreferences defaults() {
        return new StreamPreferences(Quality.AUTO, Fps.AUTO, Codec.AUTO, null);
    }

    public Map<String, String> serialize() {
        Map<String, String> out = new LinkedHashMap<String, String>();
        out.put("quality", quality.name());
        out.put("fps", fps.name());
        out.put("codec", codec.name());
        // An absent bitrate is written as an empty string, which deserialize cannot parse and so
        // reads back as null.
        out.put("bitrateMbps",
                customBitrateMbps == null ? "" : customBitrateMbps.toString());
        return out;
    }

    public static StreamPreferences deserialize(Map<String, String> values) {
        Double custom = null;
        try {
            // A missing key or unparsable text throws inside Double.valueOf and leaves custom
            // null.
            custom = Double.valueOf(values.get("bitrateMbps"));
        } catch (RuntimeException ignored) {}
        return new StreamPreferences(value(Quality.class, values.get("quality"), Quality.AUTO),
                value(Fps.class, values.get("fps"), Fps.AUTO),
                value(Codec.class, values.get("codec"), Codec.AUTO),
                custom);
    }

    private static <T extends Enum<T>> T value(Class<T> type, String name, T fallback) {
        try {
            // Enum.valueOf throws on a null or unknown name, so a missing or misspelled entry
            // yields the fallback rather than failing the whole load.
            return Enum.valueOf(type, name);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
