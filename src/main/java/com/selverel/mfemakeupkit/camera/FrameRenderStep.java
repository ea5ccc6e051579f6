/*
 * Draws the camera texture, rotated by the given orientation, into the controller's shared
 * offscreen framebuffer and returns the result on an MFEImage as both a bitmap and a texture.
 * process first reuses or recreates the framebuffer. It keeps the input image's texture when the
 * size matches, and otherwise frees it and allocates a new one. It then renders through the
 * controller's renderer, captures a bitmap and detaches the texture. Each failure is appended to
 * the shared error list and makes process return null.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.selverel.mfemakeupkit.utils.ImageProcessor;
import com.selverel.mfemakeupkit.utils.MFEGLFramebuffer;
import com.selverel.mfemakeupkit.utils.MFEGLUtil;
import com.selverel.mfemakeupkit.utils.MFEImage;
import com.selverel.mfemakeupkit.utils.MFENativeError;

import java.util.ArrayList;

class FrameRenderStep implements ImageProcessor {
	final CameraController camera;
	final ArrayList<Throwable> errors;
	final int width;
	final int height;
	final ImageOrientation orientation;
	final int textureTarget;
	
	FrameRenderStep(CameraController c, ArrayList<Throwable> e, int w, int h, ImageOrientation o, int t) {
		camera = c;
		errors = e;
		width = w;
		height = h;
		orientation = o;
		textureTarget = t;
	}
	
	@Override
	public MFEImage process(MFEImage input) {
		if (camera.released.get()) {
			return null;
		}
		
		MFEImage result = (input != null ? input : new MFEImage());
		// A missing framebuffer, or one left in an error state, is replaced before use; if the
		// replacement fails too, it is dropped so the next frame tries again.
		if (camera.framebuffer == null || camera.framebuffer.hasError()) {
			camera.framebuffer = new MFEGLFramebuffer("camera");
		}
		if (camera.framebuffer.hasError()) {
			errors.addAll(camera.framebuffer.getAndClearErrors());
			camera.framebuffer = null;
			return null;
		}
		
		{
			// reuse the image's texture if it already has the target size
			boolean canRecycle = true;
			// A zero texture ID means the image has no texture yet, so a matching size alone is
			// not enough to reuse it.
			if (result.textureWidth != width || result.textureHeight != height || result.textureId == 0) {
				canRecycle = false;
			}
			else {
				camera.framebuffer.attachTexture(result.textureId, width, height);
				if (camera.framebuffer.hasError()) {
					canRecycle = false;
					errors.addAll(camera.framebuffer.getAndClearErrors());
				}
			}
			
			if (!canRecycle) {
				// The ID and size are cleared right after deletion, so a later failure never
				// leaves the image naming a deleted texture.
				if (result.textureId != 0) {
					GLES20.glDeleteTextures(1, new int[] { result.textureId }, 0);
					result.textureId = 0;
					Throwable gle = MFEGLUtil.getGLError();
					if (gle != null) {
						errors.add(gle);
					}
				}
				result.textureWidth = 0;
				result.textureHeight = 0;

				camera.framebuffer.generateEmptyWithSize(width, height);
			}
		}
		
		if (camera.framebuffer.hasError()) {
			errors.addAll(camera.framebuffer.getAndClearErrors());
			camera.framebuffer = null;
			return null;
		}
		
		// The unit quad's corners are mapped through the orientation matrix while texture
		// coordinates stay untransformed, so the rotation is carried only by the vertices.
		float[] rotatedVertices = new float[8];
		float[] textureTransform = MFEGLUtil.untransformedTextureCoordinates;
		
		{
			Matrix rotation = new Matrix();
			rotation.postConcat(CameraHelper.getOrientationMatrix(orientation));
			rotation.mapPoints(rotatedVertices, MFEGLUtil.untransformedVertices);
		}
		
		MFENativeError threadError = new MFENativeError();
		camera.renderer.renderFrame(
			textureTarget, 
			rotatedVertices,
			textureTransform, 
			camera.framebuffer, 
			threadError.getNativeState()
		);
		Throwable threadErrorRef = threadError.getNativeError();
		if (threadErrorRef != null) {
			errors.add(threadErrorRef);
			return null;
		}
		
		result.bitmap = camera.framebuffer.captureToBitmap(result.bitmap);
		if (camera.framebuffer.hasError()) {
			errors.addAll(camera.framebuffer.getAndClearErrors());
			return null;
		}
		
		// The texture ID and size move into the result, so passing this image to the next call at
		// the same size reuses that texture.
		result.textureId = camera.framebuffer.detachTexture();
		if (camera.framebuffer.hasError()) {
			errors.addAll(camera.framebuffer.getAndClearErrors());
			return null;
		}
		result.textureWidth = camera.framebuffer.getWidth();
		result.textureHeight = camera.framebuffer.getHeight();
		
		return result;
	}
}
