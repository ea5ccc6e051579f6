/*
 * Shared GL helpers: a full-screen quad with matching texture coordinates, and a check that turns
 * GL's error flag into a throwable.
 */
package com.selverel.mfemakeupkit.utils;

import android.opengl.GLES20;

public class MFEGLUtil
{
    /**
     * A full-screen quad as a triangle strip in clip space: bottom left, bottom right, top left,
     * top right.
     */
    public static final float[] untransformedVertices = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

    /**
     * The whole texture, corner for corner with untransformedVertices.
     */
    public static final float[] untransformedTextureCoordinates = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };

    /**
     * Null when GL reports no error.
     */
    public static Throwable getGLError()
    {
        // glGetError returns and clears one flag per call, so this reports at most one pending
        // error.
        int error = GLES20.glGetError();
        if (error == GLES20.GL_NO_ERROR) {
            return null;
        }
        return new IllegalStateException("GL error 0x" + Integer.toHexString(error));
    }
}
