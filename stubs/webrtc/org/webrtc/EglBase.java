// Stand-in for the phone's WebRTC library (org.webrtc), whose native code loads only on a phone.
package org.webrtc;

/** The EGL context that renderers and the video codecs share; there is no EGL here. */
public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
