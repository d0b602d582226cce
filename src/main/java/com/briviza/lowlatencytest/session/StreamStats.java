/*
 * Immutable snapshot of stream metrics, filled through the mutable Builder. Builder's public
 * fields are copied one for one into final fields. Every field is a boxed type, so null stands for
 * a value that is not known, and unknown() builds a snapshot with every field null. A Builder can
 * be changed after build() without affecting snapshots already built, because each build() copies
 * the current values into a new object.
 */
package com.briviza.lowlatencytest.session;

public final class StreamStats {
    public final Double captureLatencyMs;
    public final Double encodeLatencyMs;
    public final Double rttMs;
    public final Double jitterMs;
    public final Double packetLossPercent;
    public final Double jitterBufferMs;
    public final Double decodeLatencyMs;
    public final Double renderLatencyMs;
    public final Double fps;
    /**
     * Bits per second, not kilobits, unlike the rest of the fields that carry their unit in
     * milliseconds, seconds or percent.
     */
    public final Long bitrateBitsPerSecond;
    public final Long droppedFrames;
    public final Long freezes;
    public final Integer width;
    public final Integer height;
    public final String selectedCodec;
    public final String decoderName;
    public final String connectionRoute;
    public final String iceState;
    public final String peerState;
    public final Boolean hardwareDecoder;
    public final Long decodedFrames;
    public final Long renderedFrames;
    public final Double sessionDurationSeconds;
    public final Double renderSubmissionFps;
    public final Double maxRenderGapMs;

    /**
     * Copies field by field, so a field added to both classes but left out here stays null in
     * every snapshot.
     */
    private StreamStats(Builder builder) {
        captureLatencyMs = builder.captureLatencyMs;
        encodeLatencyMs = builder.encodeLatencyMs;
        rttMs = builder.rttMs;
        jitterMs = builder.jitterMs;
        packetLossPercent = builder.packetLossPercent;
        jitterBufferMs = builder.jitterBufferMs;
        decodeLatencyMs = builder.decodeLatencyMs;
        renderLatencyMs = builder.renderLatencyMs;
        fps = builder.fps;
        bitrateBitsPerSecond = builder.bitrateBitsPerSecond;
        droppedFrames = builder.droppedFrames;
        freezes = builder.freezes;
        width = builder.width;
        height = builder.height;
        selectedCodec = builder.selectedCodec;
        decoderName = builder.decoderName;
        connectionRoute = builder.connectionRoute;
        iceState = builder.iceState;
        peerState = builder.peerState;
        hardwareDecoder = builder.hardwareDecoder;
        decodedFrames = builder.decodedFrames;
        renderedFrames = builder.renderedFrames;
        sessionDurationSeconds = builder.sessionDurationSeconds;
        renderSubmissionFps = builder.renderSubmissionFps;
        maxRenderGapMs = builder.maxRenderGapMs;
    }

    /**
     * UnimplementedStreamSession sends this after start(), so a listener must accept a snapshot
     * where every metric is null.
     */
    public static StreamStats unknown() {
        return new Builder().build();
    }

    /**
     * Plain public fields with no synchronization: fill one Builder on a single thread, then call
     * build().
     */
    public static final class Builder {
        public Double captureLatencyMs;
        public Double encodeLatencyMs;
        public Double rttMs;
        public Double jitterMs;
        public Double packetLossPercent;
        public Double jitterBufferMs;
        public Double decodeLatencyMs;
        public Double renderLatencyMs;
        public Double fps;
        public Long bitrateBitsPerSecond;
        public Long droppedFrames;
        public Long freezes;
        public Integer width;
        public Integer height;
        public String selectedCodec;
        public String decoderName;
        public String connectionRoute;
        public String iceState;
        public String peerState;
        public Boolean hardwareDecoder;
        public Long decodedFrames;
        public Long renderedFrames;
        public Double sessionDurationSeconds;
        public Double renderSubmissionFps;
        public Double maxRenderGapMs;

        public StreamStats build() { return new StreamStats(this); }
    }
}
