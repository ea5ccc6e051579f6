/*
 * Turns a frame size and an encoder size into the part of the encoder picture that keeps the
 * frame's aspect, then into GL texture coordinates for drawing that part.
 */
package com.selverel.mfemakeupkit.utils;

import android.graphics.Rect;

/**
 * Crops a frame to an encoder's aspect. The crop is given in encoder units: the frame is stretched
 * over encoderWidth x encoderHeight and the rectangle marks the part that keeps the real aspect.
 */
public class CropUtils
{
    /**
     * Empty when any size is not positive. A 640x480 frame for a 480x480 encoder keeps its middle
     * 480x480 pixels, which is (60, 0, 420, 480) in encoder units.
     */
    public static Rect getCropRect(int frameWidth, int frameHeight, int encoderWidth, int encoderHeight)
    {
        if (frameWidth <= 0 || frameHeight <= 0 || encoderWidth <= 0 || encoderHeight <= 0) {
            return new Rect();
        }
        // The larger of the two ratios; for a 640x480 frame and a 480x480 encoder it is max(0.75,
        // 1.0) = 1.0.
        float scale = Math.max((float) encoderWidth / frameWidth, (float) encoderHeight / frameHeight);
        // With that example, keptWidth = round(480 / 1.0 * 480 / 640) = 360 and keptHeight =
        // round(480 / 1.0 * 480 / 480) = 480.
        int keptWidth = Math.round(encoderWidth / scale * encoderWidth / frameWidth);
        int keptHeight = Math.round(encoderHeight / scale * encoderHeight / frameHeight);
        // Integer halving centres the crop; when the leftover is odd, the extra pixel goes to the
        // right or bottom side.
        int left = (encoderWidth - keptWidth) / 2;
        int top = (encoderHeight - keptHeight) / 2;
        return new Rect(left, top, left + keptWidth, top + keptHeight);
    }

    /**
     * The crop's corners in the order of MFEGLUtil.untransformedTextureCoordinates, t counted from
     * the bottom as GL does.
     */
    public static float[] cropToTextureCoordinates(Rect crop, int encoderWidth, int encoderHeight)
    {
        float left = (float) crop.left / encoderWidth;
        float right = (float) crop.right / encoderWidth;
        // Rect y grows downward while GL t grows upward, so the crop's bottom edge gives the
        // smaller t.
        float bottom = 1f - (float) crop.bottom / encoderHeight;
        float top = 1f - (float) crop.top / encoderHeight;
        return new float[] { left, bottom, right, bottom, left, top, right, top };
    }
}
