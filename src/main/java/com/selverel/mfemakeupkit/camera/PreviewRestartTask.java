package com.selverel.mfemakeupkit.camera;

import android.os.Handler;

class PreviewRestartTask implements Runnable {
	final PictureTakenCallback pictureCallback;
	
	PreviewRestartTask(PictureTakenCallback p) {
		pictureCallback = p;
	}
	
	@Override
	public void run() {
		// With no handler the restart message is skipped.
		Handler handler = pictureCallback.camera.handlerProvider.getHandler();
		if (handler != null) {
			// Message 13 is one that PendingTextureSwapTask removes.
			handler.sendEmptyMessage(13);
		}
	}
}
