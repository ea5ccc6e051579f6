/*
 * Handles a still-picture capture. It decodes the returned bytes, redraws them upright into a new
 * ARGB_8888 bitmap using the preview orientation, and reports either the bitmap or a
 * NullPointerException to the listener. Afterwards, unless the controller has been released, it
 * posts a PreviewRestartTask so the preview resumes.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.selverel.mfemakeupkit.utils.CommonUtils;

class PictureTakenCallback implements Camera.PictureCallback {
	final CameraController camera;
	final boolean mirror;
	final int sensorOrientation;
	final MFEAndroidCameraParameters.CameraRotation rotation;
    final CameraController.PictureListener callback;
	
	PictureTakenCallback(CameraController c, boolean m, int o, MFEAndroidCameraParameters.CameraRotation r, CameraController.PictureListener l) {
		camera = c;
		mirror = m;
		sensorOrientation = o;
		rotation = r;
        callback = l;
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		Bitmap bmp = null;
		if (data != null) {
			Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
			// undecodable data is reported as a null picture below
			if (decoded != null) {
				ImageOrientation exifOrientation = CameraHelper.getPreviewOrientation(mirror, sensorOrientation, rotation);
				// A null orientation falls back to no rotation and no flip.
				if (exifOrientation == null) {
					exifOrientation = ImageOrientation.ROTATE0_NOFLIP;
				}
				
				// When the orientation swaps dimensions, a 640x480 decode yields a 480x640 target
				// bitmap.
				int w = exifOrientation.swapsDimensions() ? decoded.getHeight() : decoded.getWidth();
				int h = exifOrientation.swapsDimensions() ? decoded.getWidth() : decoded.getHeight();
				bmp = CommonUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				camera.renderer.drawRotatedBitmap(decoded, bmp, exifOrientation.getId());
			}
		}
        if (bmp != null) {
            callback.onPictureResult(bmp, null);
        }
        else {
            callback.onPictureResult(null, new NullPointerException("failed to take picture, the returned picture is null"));
        }
		
		if (!camera.released.get()) {
			CommonUtils.postRunnable(new PreviewRestartTask(this));
		}
	}
}
