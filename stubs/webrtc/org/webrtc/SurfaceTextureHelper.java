package org.webrtc;

import android.graphics.SurfaceTexture;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java; plain: a SurfaceTexture whose frames reach no listener. */
public class SurfaceTextureHelper {
    private final SurfaceTexture texture = new SurfaceTexture(0);

    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
        texture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    public void startListening(VideoSink listener) {
    }

    public SurfaceTexture getSurfaceTexture() {
        return texture;
    }

    public void stopListening() {
    }

    public void dispose() {
        texture.release();
    }
}
