package org.webrtc;

import java.nio.ByteBuffer;

/** Stand-in for Android's org.webrtc (README: WebRTC): hears a received audio track's sound as it plays. */
public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames,
                long absoluteCaptureTimestampMs);
}
