/*
 * Wraps a webrtc-java RTCDataChannel behind Android's DataChannel API, passing each observer call
 * on and copying the bytes to send into a new array first. Its send returns false only when
 * webrtc-java throws, where Android's reports the native result.
 */
package org.webrtc;

import java.nio.ByteBuffer;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: a webrtc-java RTCDataChannel. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public boolean negotiated;
        public int id = -1;
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final RTCDataChannel channel;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public void registerObserver(Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }
            @Override public void onStateChange() {
                observer.onStateChange();
            }
            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        });
    }

    public void unregisterObserver() {
        channel.unregisterObserver();
    }

    public String label() {
        return channel.getLabel();
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    public long bufferedAmount() {
        return channel.getBufferedAmount();
    }

    /** Sends the buffer's remaining bytes, as Android's does. */
    public boolean send(Buffer buffer) {
        byte[] data = new byte[buffer.data.remaining()];
        buffer.data.get(data);
        try {
            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(data), buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        channel.close();
    }

    public void dispose() {
        channel.dispose();
    }
}
