package org.webrtc;

import java.util.List;
import java.util.Map;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java. */
public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;
    public final List<String> scalabilityModes;

    public VideoCodecInfo(String name, Map<String, String> params, List<String> scalabilityModes) {
        this.name = name;
        this.params = params;
        this.scalabilityModes = scalabilityModes;
    }
}
