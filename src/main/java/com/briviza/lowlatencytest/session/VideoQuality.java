package com.briviza.lowlatencytest.session;

/**
 * Quality levels, where wire is the level string sent to the host. Message ids are offset by
 * ID_BASE so that isQualityAck can recognise the replies.
 */
public enum VideoQuality {
    HIGH("high"), MEDIUM("medium"), LOW("low");

    public static final long ID_BASE = 3_000_000_000L;

    public final String wire;

    VideoQuality(String wire) { this.wire = wire; }

    public VideoQuality next() {
        VideoQuality[] all = values();
        // Cycles HIGH, MEDIUM, LOW and back to HIGH.
        return all[(ordinal() + 1) % all.length];
    }

    public static VideoQuality parse(String name) {
        for (VideoQuality q : values()) if (q.name().equals(name)) return q;
        // An unknown or null name falls back to HIGH.
        return HIGH;
    }

    /** Quality message at 60 fps. */
    public String message(long id) {
        return message(id, 60);
    }

    /**
     * Quality command {"v":1,"level":..,"fps":..} sent to the host as a
     * custom upstream event. Only 60 and 30 fps are accepted.
     */
    public String message(long id, int fps) {
        if (fps != 60 && fps != 30)
            throw new IllegalArgumentException("fps must be 60 or 30");
        // Example: MEDIUM with id 5 and fps 30 gives id 3000000005 and structure
        // {"v":1,"level":"medium","fps":30}.
        return "{\"id\":" + (ID_BASE + id)
            + ",\"request\":{\"type\":\"customUpstreamEvent\","
            + "\"structureName\":\"pcstream-quality-v1\","
            + "\"structure\":{\"v\":1,\"level\":\"" + wire + "\",\"fps\":" + fps + "}}}";
    }

    /** Quality command that also carries the target height (720 or 1080). */
    public String message(long id, int fps, int height) {
        if (height != 720 && height != 1080)
            throw new IllegalArgumentException("height must be 720 or 1080");
        String base = message(id, fps);
        // structure is the last key, so strip the closing "}}}" and append the field.
        return base.substring(0, base.length() - 3)
            + ",\"height\":" + height + "}}}";
    }

    /** Adds a "bitrate" field when kbps is positive. */
    public String message(long id, int fps, int height, long kbps) {
        String base = message(id, fps, height);
        if (kbps <= 0) return base;
        // Every appender depends on the text ending in exactly "}}}" with structure as the last
        // key. Keep that suffix if the format changes.
        return base.substring(0, base.length() - 3)
            + ",\"bitrate\":" + kbps + "}}}";
    }

    /** Adds "home":1 when a bitrate is sent and home is set. */
    public String message(long id, int fps, int height, long kbps, boolean home) {
        String base = message(id, fps, height, kbps);
        // home is sent only together with a bitrate. Without a bitrate it is dropped.
        if (kbps <= 0 || !home) return base;
        return base.substring(0, base.length() - 3) + ",\"home\":1}}}";
    }

    /** Adds an "fec" percentage (capped at 50) unless fecPercent is negative. */
    public String message(long id, int fps, int height, long kbps, boolean home, int fecPercent) {
        String base = message(id, fps, height, kbps, home);
        if (fecPercent < 0) return base;
        // A value of 0 is still sent, and 80 is sent as 50.
        return base.substring(0, base.length() - 3)
            + ",\"fec\":" + Math.min(50, fecPercent) + "}}}";
    }

    /** Keyframe request carrying the number of lost regions (never negative). */
    public static String keyframeMessage(long id, long regions) {
        return "{\"id\":" + (ID_BASE + id)
            + ",\"request\":{\"type\":\"customUpstreamEvent\","
            + "\"structureName\":\"pcstream-keyframe-v1\","
            + "\"structure\":{\"lost\":" + Math.max(0, regions) + "}}}";
    }

    /** Keyframe-padding toggle: "keys" is 1 when enabled, else 0. */
    public static String padModeMessage(long id, boolean keys) {
        return "{\"id\":" + (ID_BASE + id)
            + ",\"request\":{\"type\":\"customUpstreamEvent\","
            + "\"structureName\":\"pcstream-padmode-v1\","
            + "\"structure\":{\"keys\":" + (keys ? 1 : 0) + "}}}";
    }

    /**
     * Sends a viewer log line to the host. Backslashes and quotes are escaped
     * and control characters replaced with spaces.
     */
    public static String viewerLogMessage(long id, String text) {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled. A
        // null text throws.
        String safe = text.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ");
        return "{\"id\":" + (ID_BASE + id)
            + ",\"request\":{\"type\":\"customUpstreamEvent\","
            + "\"structureName\":\"pcstream-viewerlog-v1\","
            + "\"structure\":{\"text\":\"" + safe + "\"}}}";
    }

    /**
     * True if a session that ended with the producer's end reason should be
     * rejoined: the end came within 10 s of the last size switch and fewer
     * than 3 rejoins have been attempted.
     */
    public static boolean reconnectAfterSizeSwitch(String reason, long lastSizeSwitchMs, long nowMs, int attempts) {
        // Example: a switch at 20000 and an end at 30000 with 2 attempts qualifies. At 30001, or
        // with 3 attempts, it does not. A switch time of 0 means no switch happened.
        return "Producer ended the session.".equals(reason)
            && lastSizeSwitchMs > 0L
            && nowMs >= lastSizeSwitchMs
            && nowMs - lastSizeSwitchMs <= 10000L
            && attempts < 3;
    }

    /** Button label naming the chosen quality. */
    public String label() { return "QUALITY " + name(); }

    /** True iff {@code id} lies in the id range used for quality requests. */
    public static boolean isQualityAck(long id) { return id >= ID_BASE && id < (ID_BASE + 1_000_000_000L); }

    /** Toggles between 60 and 30 fps. */
    public static int nextFps(int fps) { return fps == 60 ? 30 : 60; }

    /** Keeps 30; any other value becomes 60. */
    public static int parseFps(int fps) { return fps == 30 ? 30 : 60; }

    /** Keeps 720; any other value becomes 1080. */
    public static int parseHeight(int height) { return height == 720 ? 720 : 1080; }

}
