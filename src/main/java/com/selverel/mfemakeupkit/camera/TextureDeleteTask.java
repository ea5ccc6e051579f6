/*
 * Releases a SurfaceTexture and deletes a GL texture that were handed over in atomic holders; a
 * zero texture ID is left untouched.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class TextureDeleteTask implements Runnable {
	final CameraController camera;
	final AtomicReference<SurfaceTexture> surfaceTexture;
	final AtomicInteger textureId;
	
	TextureDeleteTask(CameraController c, AtomicReference<SurfaceTexture> t, AtomicInteger ti) {
		camera = c;
		surfaceTexture = t;
		textureId = ti;
	}
	
	@Override
	public void run() {
		// getAndSet(null) empties the holder, so a second run does not release the same
		// SurfaceTexture again.
		SurfaceTexture texture = surfaceTexture.getAndSet(null);
		if (texture != null) {
			texture.release();
		}
		if (textureId.get() != 0) {
			GLES20.glDeleteTextures(1, new int[] { textureId.get() }, 0);
		}
	}
}
