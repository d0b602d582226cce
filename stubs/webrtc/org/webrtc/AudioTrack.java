package org.webrtc;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a
 * received webrtc-java audio track, played out by the factory's HeadlessAudioDeviceModule; each sink
 * gets the sound as it plays.
 */
public class AudioTrack extends MediaStreamTrack {
    private final dev.onvoid.webrtc.media.MediaStreamTrack track;
    private final Map<AudioTrackSink, dev.onvoid.webrtc.media.audio.AudioTrackSink> sinks = new IdentityHashMap<>();

    AudioTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        super(track);
        this.track = track;
    }

    public synchronized void addSink(AudioTrackSink sink) {
        if (sinks.containsKey(sink) || !(track instanceof dev.onvoid.webrtc.media.audio.AudioTrack)) return;
        dev.onvoid.webrtc.media.audio.AudioTrackSink received = (data, bits, rate, channels, frames) ->
                sink.onData(ByteBuffer.wrap(data), bits, rate, channels, frames, 0);
        sinks.put(sink, received);
        ((dev.onvoid.webrtc.media.audio.AudioTrack) track).addSink(received);
    }

    public synchronized void removeSink(AudioTrackSink sink) {
        dev.onvoid.webrtc.media.audio.AudioTrackSink received = sinks.remove(sink);
        if (received != null) ((dev.onvoid.webrtc.media.audio.AudioTrack) track).removeSink(received);
    }
}
