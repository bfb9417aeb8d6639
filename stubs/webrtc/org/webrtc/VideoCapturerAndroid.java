// Stand-in for the phone's WebRTC library (org.webrtc), whose native code loads only on a phone.
package org.webrtc;

import android.hardware.Camera;

/** Captures from one camera: it opens that camera while its video source runs; no frames flow. */
public class VideoCapturerAndroid {

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    private int cameraId;
    private Camera camera;

    private VideoCapturerAndroid(int cameraId) {
        this.cameraId = cameraId;
    }

    /** Null when no camera has that name. */
    public static VideoCapturerAndroid create(String name) {
        for (int i = 0; i < CameraEnumerationAndroid.getDeviceCount(); i++) {
            if (CameraEnumerationAndroid.getDeviceName(i).equals(name)) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }

    void startCapture() {
        camera = Camera.open(cameraId);
    }

    void stopCapture() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** Goes on to the next camera, and captures from it if capturing. */
    public void switchCamera(CameraSwitchHandler handler) {
        cameraId = (cameraId + 1) % CameraEnumerationAndroid.getDeviceCount();
        if (camera != null) {
            stopCapture();
            startCapture();
        }
        if (handler != null) {
            handler.onCameraSwitchDone(CameraEnumerationAndroid.getDeviceName(cameraId).contains("front"));
        }
    }
}
