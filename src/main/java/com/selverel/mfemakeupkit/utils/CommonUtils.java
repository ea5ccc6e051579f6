/*
 * Small shared helpers: bitmap creation that never fails on zero or negative sizes, and posting
 * work to the main thread.
 */
package com.selverel.mfemakeupkit.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class CommonUtils
{
    /**
     * Sizes below 1 are raised to 1, so a degenerate frame still gives a bitmap.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config)
    {
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
    }

    /**
     * Runs the task on the main thread, always posted, never inline.
     */
    public static void postRunnable(Runnable runnable)
    {
        // A new Handler is made on every call; nothing is kept between posts.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
