/*
 * Detaches the camera's SurfaceTexture and its texture ID from the controller into shared atomic
 * holders, then zeroes the controller's fields. Before that, it removes queued texture-frame,
 * preview-frame and restart-preview messages, if a handler is available.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class PendingTextureSwapTask implements Runnable {
	final CameraController camera;
	final AtomicReference<SurfaceTexture> pendingTexture;
	final AtomicInteger pendingTextureId;
	
	PendingTextureSwapTask(CameraController c, AtomicReference<SurfaceTexture> t, AtomicInteger ti) {
		camera = c;
		pendingTexture = t;
		pendingTextureId = ti;
	}
	
	@Override
	public void run() {
		Handler handler = camera.handlerProvider.getHandler();
		if (handler != null) {
			// Queued frame and restart messages are dropped before the texture leaves the camera.
			handler.removeMessages(CameraController.MSG_TEXTURE_FRAME);
			handler.removeMessages(CameraController.MSG_PREVIEW_FRAME);
			handler.removeMessages(CameraController.MSG_RESTART_PREVIEW);
		}
		
		pendingTexture.set(camera.surfaceTexture);
		camera.surfaceTexture = null;
		
		// Only the first textureIds entry is handed over and zeroed.
		pendingTextureId.set(camera.textureIds[0]);
		camera.textureIds[0] = 0;
	}
}
