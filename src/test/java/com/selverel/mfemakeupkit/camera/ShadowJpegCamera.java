/*
 * Makes Camera.takePicture hand the JPEG callback a real, decodable picture. The picture is a
 * 64x48 bitmap filled blue, with its top-left 32x24 corner painted red, compressed as JPEG. Only
 * the jpeg callback is called; shutter and raw are never used.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The host's camera takes pictures of 0 bytes; this one hands the JPEG callback a 64x48 blue
 * picture whose top-left quarter is red, as a sensor turned like the preview would.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
    /**
     * The Camera this shadow sits behind, passed back to the callback as its camera argument.
     */
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // x stops at 32 and y at 24, half of each side, so 768 of the 3072 pixels turn red.
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 24; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG is lossy even at quality 100, so pixels near the red and blue border may blend and
        // readers should compare colours with a tolerance.
        picture.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        jpeg.onPictureTaken(bytes.toByteArray(), camera);
    }
}
