/*
 * A mutable frame holder; the texture's size is stored apart from the bitmap, so the two can
 * differ.
 */
package com.selverel.mfemakeupkit.utils;

import android.graphics.Bitmap;

/**
 * One frame as a bitmap, plus the GL texture it was rendered into (0 when it has none).
 */
public class MFEImage
{
    public Bitmap bitmap;
    public int textureId = 0;
    public int textureWidth = 0;
    public int textureHeight = 0;

    public MFEImage()
    {
    }

    public MFEImage(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }
}
