package org.webrtc;

import java.nio.ByteBuffer;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java; plain: webrtc-java hands out no encoded frames. */
public class EncodedImage {
    public enum FrameType { EmptyFrame, VideoFrameKey, VideoFrameDelta }

    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeNs;
    public final FrameType frameType;

    private EncodedImage(ByteBuffer buffer, int encodedWidth, int encodedHeight, long captureTimeNs, FrameType frameType) {
        this.buffer = buffer;
        this.encodedWidth = encodedWidth;
        this.encodedHeight = encodedHeight;
        this.captureTimeNs = captureTimeNs;
        this.frameType = frameType;
    }
}
