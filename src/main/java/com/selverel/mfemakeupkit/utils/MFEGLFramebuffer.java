/*
 * Wraps one GL framebuffer and its attached texture, paired with a CPU bitmap of the same size. A
 * texture comes from the caller through attachTexture or is made by generateEmptyWithSize;
 * attaching sizes the bitmap, capture copies it out, and detachTexture or close gives the texture
 * away or deletes it. Failures from GL checks collect in a list that the caller drains. Every
 * method issues GL calls, so it must run on the thread that holds the GL context.
 */
package com.selverel.mfemakeupkit.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * A framebuffer with one colour texture. The GL objects are made as usual, while the pixels live
 * in a bitmap that the renderer stand-in (MFEMakeupRenderer) draws into; captureToBitmap copies
 * that bitmap. Errors are collected, not thrown.
 */
public class MFEGLFramebuffer
{
    private final String name;
    /**
     * An array because glGenFramebuffers writes its ids into an array.
     */
    private final int[] framebufferId = new int[1];
    /**
     * 0 means no texture is attached; GL never hands out 0 as a texture name.
     */
    private int textureId = 0;
    private int width = 0;
    private int height = 0;
    private Bitmap pixels;
    private final ArrayList<Throwable> errors = new ArrayList<>();

    public MFEGLFramebuffer(String name)
    {
        this.name = name;
        GLES20.glGenFramebuffers(1, framebufferId, 0);
        checkGLError("create");
    }

    private void checkGLError(String operation)
    {
        Throwable error = MFEGLUtil.getGLError();
        if (error != null) {
            // Wraps the GL error with this framebuffer's name and the failing step, so a caller
            // can tell which buffer and which call failed.
            errors.add(new IllegalStateException(name + " framebuffer " + operation + ": " + error.getMessage(), error));
        }
    }

    public boolean hasError()
    {
        return !errors.isEmpty();
    }

    public ArrayList<Throwable> getAndClearErrors()
    {
        // Copies the list before clearing it, so the returned list stays intact when later errors
        // are added.
        ArrayList<Throwable> result = new ArrayList<>(errors);
        errors.clear();
        return result;
    }

    public void attachTexture(int id, int width, int height)
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, id, 0);
        checkGLError("attach");
        textureId = id;
        // The bitmap is rebuilt only when the size changes, so reattaching a texture of the same
        // size keeps the pixels drawn so far.
        if (pixels == null || this.width != width || this.height != height) {
            pixels = CommonUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        this.width = width;
        this.height = height;
    }

    public void generateEmptyWithSize(int width, int height)
    {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // Null data allocates storage without uploading pixels; the content is undefined until
        // something draws into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        checkGLError("texture");
        // The texture made here is deleted by close, unless it is detached first.
        attachTexture(ids[0], width, height);
    }

    /**
     * The pixels the renderer draws into; null before a texture is attached.
     */
    public Bitmap getPixels()
    {
        return pixels;
    }

    /**
     * Reuses the given bitmap when it is mutable and of the same size.
     */
    public Bitmap captureToBitmap(Bitmap reuse)
    {
        if (pixels == null) {
            errors.add(new IllegalStateException(name + " framebuffer has no texture to capture"));
            // The given bitmap comes back untouched, so callers must check hasError to notice a
            // failed capture.
            return reuse;
        }
        Bitmap result = reuse;
        if (result == null || !result.isMutable() || result.getWidth() != width || result.getHeight() != height) {
            result = CommonUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // One int per pixel: a 1920x1080 frame needs 2,073,600 ints, allocated anew on every
        // capture.
        int[] row = new int[width * height];
        pixels.getPixels(row, 0, width, 0, 0, width, height);
        result.setPixels(row, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Hands the texture to the caller, who then owns it; the size is kept.
     */
    public int detachTexture()
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);
        checkGLError("detach");
        // Clearing textureId keeps close from deleting a texture that the caller now owns.
        int id = textureId;
        textureId = 0;
        return id;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void close()
    {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
            textureId = 0;
        }
        GLES20.glDeleteFramebuffers(1, framebufferId, 0);
        checkGLError("close");
        // After close a capture only records an error, because pixels is null.
        pixels = null;
    }
}
