/*
 * Picks a device camera and turns its sensor orientation into an image orientation, a preview size
 * and a transform matrix, using the legacy android.hardware.Camera API. getPreviewOrientation
 * calls findCameraId to find the first camera facing the requested way. It combines that camera's
 * sensor orientation with the display rotation and an extra rotation, then maps the sum to an
 * ImageOrientation. getOrientationMatrix turns such a value into a Matrix, while
 * getOptimalPreviewSize scores supported preview sizes on its own. Every method is static and no
 * state is shared between calls.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.Matrix;
import android.hardware.Camera;

import java.util.List;

public class CameraHelper {
    /**
     * Returns the index of the first camera whose facing matches, or null when none does, which
     * includes a device reporting zero cameras. A single CameraInfo is reused across the loop, and
     * getCameraInfo fills it again for each index.
     */
    public static Integer findCameraId(boolean useFrontFacing) {
        int neededFacing = (useFrontFacing)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;

        int numCameras = Camera.getNumberOfCameras();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == neededFacing) {
                return i;
            }
        }

        return null;
    }

    /**
     * Front cameras always give a FLIP orientation and back cameras a NOFLIP one. If no matching
     * camera exists, or anything inside the try throws, the result is the default: ROTATE270_FLIP
     * for front and ROTATE0_NOFLIP for back.
     */
    public static ImageOrientation getPreviewOrientation(boolean useFrontCamera,
                                                         int displayRotationDegrees,
                                                         MFEAndroidCameraParameters.CameraRotation additionalRotation){
        ImageOrientation defaultOrientation = useFrontCamera
                ? ImageOrientation.ROTATE270_FLIP
                : ImageOrientation.ROTATE0_NOFLIP;

        // A null extra rotation counts as no extra rotation, so the switch below never sees null.
        if (additionalRotation == null) {
            additionalRotation = MFEAndroidCameraParameters.CameraRotation.ROTATE_0;
        }

        try {
            Integer cameraIndex = findCameraId(useFrontCamera);

            if (cameraIndex == null) {
                return defaultOrientation;
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            Camera.getCameraInfo(cameraIndex, cameraInfo);

            int computedRotation;

            // Front sensors add their orientation to the display rotation; back sensors subtract
            // it. Example: front sensor 270 with display 90 gives (270+90)%360 = 0, while back
            // sensor 90 with display 0 gives (360-90+0)%360 = 270.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                computedRotation = (cameraInfo.orientation + displayRotationDegrees) % 360;
            } else // back-facing
            {
                computedRotation = (360 - cameraInfo.orientation + displayRotationDegrees) % 360;
            }

            final int finalRotation;

            // The extra rotation is added modulo 360, so computed 270 plus ROTATE_90 wraps to 0.
            switch (additionalRotation) {
                case ROTATE_90:
                    finalRotation = (computedRotation + 90) % 360;
                    break;
                case ROTATE_180:
                    finalRotation = (computedRotation + 180) % 360;
                    break;
                case ROTATE_270:
                    finalRotation = (computedRotation + 270) % 360;
                    break;
                case ROTATE_0:
                default:
                    finalRotation = computedRotation;
                    break;
            }

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Any value that is not exactly 0, 90 or 180, such as a negative remainder from a
                // negative display rotation, falls through to ROTATE270_FLIP.
                switch (finalRotation) {
                    case 90:
                        return ImageOrientation.ROTATE90_FLIP;
                    case 180:
                        return ImageOrientation.ROTATE180_FLIP;
                    case 0:
                        return ImageOrientation.ROTATE0_FLIP;
                    case 270:
                    default:
                        return ImageOrientation.ROTATE270_FLIP;
                }
            } else {
                // Any value that is not exactly 90, 180 or 270 falls through to ROTATE0_NOFLIP.
                switch (finalRotation) {
                    case 90:
                        return ImageOrientation.ROTATE90_NOFLIP;
                    case 180:
                        return ImageOrientation.ROTATE180_NOFLIP;
                    case 270:
                        return ImageOrientation.ROTATE270_NOFLIP;
                    case 0:
                    default:
                        return ImageOrientation.ROTATE0_NOFLIP;
                }
            }
        } catch (Exception exception) {
            // if all else fails, return the default desired rotation
            return defaultOrientation;
        }
    }

    /**
     * Returns the supported size with the lowest score among those whose width and height are both
     * divisible by 4. With a desired size, the score adds relative aspect error, relative width
     * error and relative height error. Example for 1280x720: 1280x720 scores 0, 1920x1080 scores
     * 0+0.5+0.5 = 1.0, and 640x480 scores about 0.25+0.5+0.33 = 1.08. Returns null when the
     * parameters or the list are null, or when no size qualifies.
     */
    public static Camera.Size getOptimalPreviewSize(int desiredWidth, int desiredHeight,
                                                    Camera.Parameters cameraParameters) {
        boolean findLargest = (desiredWidth <= 0 || desiredHeight <= 0);

        // Math.max(1, ...) avoids dividing by zero when height is not positive; in that case
        // findLargest is set and this ratio is never used.
        double targetAspectRatio = ((double) desiredWidth / (double) Math.max(1, desiredHeight));

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        if (cameraParameters != null) {
            List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();

            if (supportedPreviewSizes != null) {
                for (Camera.Size size : supportedPreviewSizes) {
                    if (size == null || size.width <= 0 || size.height <= 0) {
                        continue;
                    }

                    double ratio = (double) size.width / (double) size.height;

                    double diff;

                    if (findLargest) {
                        // no target size: the largest preview area scores best
                        diff = 1.0 / (double) (size.width * size.height);
                    } else {
                        diff = Math.abs(ratio - targetAspectRatio) / targetAspectRatio;

                        diff += Math.abs(size.width - desiredWidth) / (double) desiredWidth;
                        diff += Math.abs(size.height - desiredHeight) / (double) desiredHeight;
                    }

                    // A size that fails the divisibility-by-4 check is never chosen, however well
                    // it scores. Because the comparison is strict, the first of two equal scores
                    // is kept.
                    boolean isDivisibleBy4 = (size.width % 4 == 0) && (size.height % 4 == 0);

                    if (isDivisibleBy4 && diff < minDiff) {
                        optimalSize = size;
                        minDiff = diff;
                    }
                }
            }
        }

        return optimalSize;
    }

    /**
     * A null orientation is treated as ROTATE0_NOFLIP. Rotations use negative angles. Flip
     * variants mirror horizontally with scale(-1,1) before the rotation is appended. Both
     * operations act around the origin with no translation, so the caller must move the result
     * back into view.
     */
    public static Matrix getOrientationMatrix(ImageOrientation orientation) {
        if (orientation == null) {
            orientation = ImageOrientation.ROTATE0_NOFLIP;
        }

        Matrix matrix = new Matrix();

        switch (orientation) {
            case ROTATE0_NOFLIP:
                // do nothing
                break;
            case ROTATE90_NOFLIP:
                matrix.postRotate(-90f);
                break;
            case ROTATE180_NOFLIP:
                matrix.postRotate(-180f);
                break;
            case ROTATE270_NOFLIP:
                matrix.postRotate(-270f);
                break;
            case ROTATE0_FLIP:
                matrix.postScale(-1, 1);
                break;
            case ROTATE90_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(-90f);
                break;
            case ROTATE180_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(-180f);
                break;
            case ROTATE270_FLIP:
                matrix.postScale(-1, 1);
                matrix.postRotate(-270f);
                break;
        }

        return matrix;
    }
}
