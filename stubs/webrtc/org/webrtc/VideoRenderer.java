// Stand-in for the phone's WebRTC library (org.webrtc), whose native code loads only on a phone.
package org.webrtc;

/** Shows a video track through its callbacks; no frames are sent here. */
public class VideoRenderer {
    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public interface Callbacks {
    }
}
