/*
 * Asks the camera handler to restart the preview by sending MSG_RESTART_PREVIEW; it does nothing
 * if no handler is available.
 */
package com.selverel.mfemakeupkit.camera;

import android.os.Handler;

class PreviewRestartTask implements Runnable {
	final PictureTakenCallback pictureCallback;
	
	PreviewRestartTask(PictureTakenCallback p) {
		pictureCallback = p;
	}
	
	@Override
	public void run() {
		Handler handler = pictureCallback.camera.handlerProvider.getHandler();
		if (handler != null) {
			handler.sendEmptyMessage(CameraController.MSG_RESTART_PREVIEW);
		}
	}
}
