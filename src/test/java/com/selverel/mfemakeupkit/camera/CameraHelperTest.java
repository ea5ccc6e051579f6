/*
 * Checks CameraHelper's static rules against cameras registered through the camera shadow. It
 * covers which id is picked for a facing, how sensor and display rotation combine into an image
 * orientation, which preview size is picked, and the order of mirroring and turning in the
 * orientation matrices. Each test registers the cameras it needs.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.Matrix;
import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import static com.selverel.mfemakeupkit.camera.MFEAndroidCameraParameters.CameraRotation.ROTATE_0;
import static com.selverel.mfemakeupkit.camera.MFEAndroidCameraParameters.CameraRotation.ROTATE_90;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * CameraHelper's rules, through the camera it finds and the sizes it is offered.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @After
    public void noCameras() {
        // Cleared so cameras added in one test don't leak into the next.
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void findsTheFirstCameraFacingTheWayAsked() {
        // With no cameras registered, the lookup gives null.
        assertNull(CameraHelper.findCameraId(true));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        // Of the two front cameras the lower id, 1, wins; back camera 0 is the only match for
        // false.
        assertEquals(Integer.valueOf(1), CameraHelper.findCameraId(true));
        assertEquals(Integer.valueOf(0), CameraHelper.findCameraId(false));
    }

    @Test
    public void orientationAddsTheFrontSensorAndSubtractsTheBack() {
        // Before any camera is registered, the results are fixed: 270 flipped for the front, 0
        // unflipped for the back.
        assertEquals(ImageOrientation.ROTATE270_FLIP, CameraHelper.getPreviewOrientation(true, 0, ROTATE_0));
        assertEquals(ImageOrientation.ROTATE0_NOFLIP, CameraHelper.getPreviewOrientation(false, 0, ROTATE_0));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Front sensor 270 plus display 90 is 360, so 0. Adding a camera rotation of 90 gives 90,
        // and display 270 gives 540, so 180. Every front result is flipped.
        assertEquals(ImageOrientation.ROTATE0_FLIP, CameraHelper.getPreviewOrientation(true, 90, ROTATE_0));
        assertEquals(ImageOrientation.ROTATE90_FLIP, CameraHelper.getPreviewOrientation(true, 90, ROTATE_90));
        assertEquals(ImageOrientation.ROTATE180_FLIP, CameraHelper.getPreviewOrientation(true, 270, ROTATE_0));
        // The back sensor's 90 is subtracted: display 0 gives −90, so 270, here with a null camera
        // rotation. Display 90 gives 0 and display 180 gives 90.
        assertEquals(ImageOrientation.ROTATE270_NOFLIP, CameraHelper.getPreviewOrientation(false, 0, null));
        assertEquals(ImageOrientation.ROTATE0_NOFLIP, CameraHelper.getPreviewOrientation(false, 90, ROTATE_0));
        assertEquals(ImageOrientation.ROTATE90_NOFLIP, CameraHelper.getPreviewOrientation(false, 180, ROTATE_0));
        // a display rotation that is no multiple of 90 falls back to the default
        assertEquals(ImageOrientation.ROTATE0_NOFLIP, CameraHelper.getPreviewOrientation(false, 45, ROTATE_0));
    }

    @Test
    public void previewSizeIsTheClosestWithSidesDivisibleByFour() {
        // Null parameters give null.
        assertNull(CameraHelper.getOptimalPreviewSize(1280, 720, null));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size wanted = camera.new Size(1280, 720);
        Camera.Size big = camera.new Size(1920, 1080);
        Camera.Size small = camera.new Size(640, 480);
        // 1282x722 is listed first, but its sides aren't divisible by four, so it never wins.
        parameters.set("preview-size-values", "1282x722,640x480,1920x1080,1280x720");
        assertEquals(wanted, CameraHelper.getOptimalPreviewSize(1280, 720, parameters));
        // Wanting 600x450, the closest allowed size is 640x480.
        assertEquals(small, CameraHelper.getOptimalPreviewSize(600, 450, parameters));
        // without a target the largest area wins
        assertEquals(big, CameraHelper.getOptimalPreviewSize(0, 720, parameters));
        parameters.set("preview-size-values", "1282x722");
        // When the only listed size fails the divisibility rule, nothing is returned.
        assertNull(CameraHelper.getOptimalPreviewSize(1280, 720, parameters));
    }

    @Test
    public void orientationMatrixMirrorsBeforeItTurns() {
        float[] point = { 1, 0 };
        float[] mapped = new float[2];
        Matrix matrix = CameraHelper.getOrientationMatrix(ImageOrientation.ROTATE90_FLIP);
        matrix.mapPoints(mapped, point);
        // Mirroring first sends (1, 0) to (−1, 0), and the same turn that takes (1, 0) to (0, −1)
        // takes that point to (0, 1).
        assertArrayEquals(new float[] { 0, 1 }, mapped, 1e-5f);
        CameraHelper.getOrientationMatrix(ImageOrientation.ROTATE90_NOFLIP).mapPoints(mapped, point);
        assertArrayEquals(new float[] { 0, -1 }, mapped, 1e-5f);
        // A null orientation gives a matrix that leaves the point in place.
        CameraHelper.getOrientationMatrix(null).mapPoints(mapped, point);
        assertArrayEquals(point, mapped, 1e-5f);
    }
}
