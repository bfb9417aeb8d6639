// Stand-in for the phone's WebRTC library (org.webrtc), whose native code loads only on a phone.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) {
        super(id);
    }
}
