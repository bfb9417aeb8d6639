// Stand-in for the phone's WebRTC library (org.webrtc), whose native code loads only on a phone.
package org.webrtc;

/** The microphone source of an audio track; nothing is captured. */
public class AudioSource {
}
