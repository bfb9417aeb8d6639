// Stand-in for the phone's WebRTC library (org.webrtc), whose native code loads only on a phone.
package org.webrtc;

/** The video a capturer makes: capturing runs from creation until dispose. */
public class VideoSource {
    private final VideoCapturerAndroid capturer;

    VideoSource(VideoCapturerAndroid capturer) {
        this.capturer = capturer;
        capturer.startCapture();
    }

    public void dispose() {
        capturer.stopCapture();
    }
}
