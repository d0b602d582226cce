package org.webrtc;

import java.util.IdentityHashMap;
import java.util.Map;

import dev.onvoid.webrtc.media.video.VideoFrameBuffer;
import dev.onvoid.webrtc.media.video.VideoTrackSink;

/**
 * Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a
 * received webrtc-java video track, whose decoded frames reach each sink as org.webrtc VideoFrames
 * over webrtc-java's buffers (no copy), with their size, rotation and timestamp.
 */
public class VideoTrack extends MediaStreamTrack {
    private final dev.onvoid.webrtc.media.video.VideoTrack track;
    private final Map<VideoSink, VideoTrackSink> sinks = new IdentityHashMap<>();

    VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track) {
        super(track);
        this.track = track;
    }

    public synchronized void addSink(VideoSink sink) {
        if (sinks.containsKey(sink)) return;
        VideoTrackSink received = frame -> sink.onFrame(new VideoFrame(new Received(frame.buffer), frame.rotation, frame.timestampNs));
        sinks.put(sink, received);
        track.addSink(received);
    }

    public synchronized void removeSink(VideoSink sink) {
        VideoTrackSink received = sinks.remove(sink);
        if (received != null) track.removeSink(received);
    }

    /** A webrtc-java buffer; toI420 and cropAndScale give a new reference, as Android's do. */
    private static final class Received implements VideoFrame.I420Buffer {
        private final VideoFrameBuffer buffer;

        Received(VideoFrameBuffer buffer) {
            this.buffer = buffer;
        }

        @Override public int getWidth() {
            return buffer.getWidth();
        }

        @Override public int getHeight() {
            return buffer.getHeight();
        }

        @Override public VideoFrame.I420Buffer toI420() {
            retain();
            return this;
        }

        @Override public void retain() {
            buffer.retain();
        }

        @Override public void release() {
            buffer.release();
        }

        @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
            return new Received(buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight));
        }
    }
}
