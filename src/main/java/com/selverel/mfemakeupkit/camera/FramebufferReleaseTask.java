package com.selverel.mfemakeupkit.camera;

class FramebufferReleaseTask implements Runnable {
	final CameraController camera;
	
	FramebufferReleaseTask(CameraController c) {
		camera = c;
	}
	
	@Override
	public void run() {
		if (camera.framebuffer != null) {
			camera.framebuffer.close();
			// Only an error on close drops the framebuffer; otherwise the closed object is kept.
			if (camera.framebuffer.hasError()) {
				camera.framebuffer = null;
			}
		}
		camera.renderer.release();
	}
}
