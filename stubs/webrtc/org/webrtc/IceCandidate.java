// Stand-in for the phone's WebRTC library (org.webrtc), whose native code loads only on a phone.
package org.webrtc;

/** One ICE candidate line of an m-line. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
