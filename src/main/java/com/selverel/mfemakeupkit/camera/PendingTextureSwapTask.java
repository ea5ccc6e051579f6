package com.selverel.mfemakeupkit.camera;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class PendingTextureSwapTask implements Runnable {
	final CameraController camera;
	final AtomicReference pendingTexture;
	final AtomicInteger pendingTextureId;
	
	PendingTextureSwapTask(CameraController c, AtomicReference t, AtomicInteger ti) {
		camera = c;
		pendingTexture = t;
		pendingTextureId = ti;
	}
	
	@Override
	public void run() {
		Handler handler = camera.handlerProvider.getHandler();
		if (handler != null) {
			// Queued messages 11, 12 and 13 are dropped before the texture leaves the camera.
			handler.removeMessages(11);
			handler.removeMessages(12);
			handler.removeMessages(13);
		}
		
		// The texture and its id move to the shared holders, and the camera's copies are cleared
		// so only the holders keep them.
		pendingTexture.set(camera.surfaceTexture);
		camera.surfaceTexture = null;
		
		pendingTextureId.set(camera.textureIds[0]);
		camera.textureIds[0] = 0;
	}
}
