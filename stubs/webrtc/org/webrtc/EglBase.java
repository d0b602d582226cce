package org.webrtc;

/** Stand-in for Android's org.webrtc (README: WebRTC), handing the real work on to webrtc-java; plain: webrtc-java needs no EGL context. */
public interface EglBase {
    int[] CONFIG_PLAIN = {};

    interface Context {
    }

    static EglBase create() {
        Context context = new Context() { };
        return new EglBase() {
            @Override public Context getEglBaseContext() {
                return context;
            }

            @Override public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
