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
			// A closed framebuffer is dropped, so the next frame creates a new one.
			camera.framebuffer = null;
		}
		camera.renderer.release();
	}
}
