/*
 * Geometry helpers that fit a view's aspect into an area and express a rectangle as fractions of a
 * frame.
 */
package com.selverel.mfemakeupkit.utils;

import android.graphics.RectF;

public class RectUtils
{
    /**
     * The largest rectangle with the view's aspect that fits in width x height, centred, with the
     * origin at (0, 0). A 400x300 area for a 100x100 view gives (50, 0, 350, 300).
     */
    public static RectF fitAspectRect(float width, float height, int viewWidth, int viewHeight)
    {
        if (width <= 0 || height <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return new RectF();
        }
        float viewAspect = (float) viewWidth / viewHeight;
        // One side is always the full side: for 400x300 and aspect 1, fittedWidth = min(400, 300)
        // = 300 and fittedHeight = min(300, 400) = 300.
        float fittedWidth = Math.min(width, height * viewAspect);
        float fittedHeight = Math.min(height, width / viewAspect);
        float left = (width - fittedWidth) / 2f;
        float top = (height - fittedHeight) / 2f;
        return new RectF(left, top, left + fittedWidth, top + fittedHeight);
    }

    /**
     * Gives {left, top, right, bottom} as fractions of the frame.
     */
    public static float[] normalizeRect(RectF rect, int frameWidth, int frameHeight)
    {
        // Each edge is divided by the matching frame side, so a rectangle that covers the whole
        // frame gives {0, 0, 1, 1}.
        return new float[] {
                rect.left / frameWidth, rect.top / frameHeight,
                rect.right / frameWidth, rect.bottom / frameHeight
        };
    }
}
