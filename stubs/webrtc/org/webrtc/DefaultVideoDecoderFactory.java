package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dev.onvoid.webrtc.RTCRtpCodecCapability;
import dev.onvoid.webrtc.media.MediaType;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/**
 * Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java: it
 * lists the video codecs that webrtc-java can decode (its receiver capabilities, less the formats
 * that only ride along). The decoding happens inside webrtc-java, so it makes no decoder itself.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private static VideoCodecInfo[] codecs;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        synchronized (DefaultVideoDecoderFactory.class) {
            if (codecs == null) {
                HeadlessAudioDeviceModule audioModule = new HeadlessAudioDeviceModule();
                dev.onvoid.webrtc.PeerConnectionFactory factory = new dev.onvoid.webrtc.PeerConnectionFactory(audioModule);
                List<VideoCodecInfo> decodable = new ArrayList<>();
                for (RTCRtpCodecCapability codec : factory.getRtpReceiverCapabilities(MediaType.VIDEO).getCodecs()) {
                    if (PeerConnection.CODEC_HELPERS.contains(codec.getName().toLowerCase(Locale.US))) continue;
                    Map<String, String> params = codec.getSDPFmtp();
                    decodable.add(new VideoCodecInfo(codec.getName(), params == null ? Map.of() : params, List.of()));
                }
                factory.dispose();
                audioModule.dispose();
                codecs = decodable.toArray(new VideoCodecInfo[0]);
            }
            return codecs.clone();
        }
    }
}
