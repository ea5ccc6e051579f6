/*
 * Holds the camera setting for an extra quarter-turn rotation of the camera image.
 */
package com.selverel.mfemakeupkit.camera;

public class MFEAndroidCameraParameters {
    /**
     * An extra turn of the camera image on top of the one the sensor and display need.
     */
    public enum CameraRotation {
        ROTATE_0,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270
    }
}
