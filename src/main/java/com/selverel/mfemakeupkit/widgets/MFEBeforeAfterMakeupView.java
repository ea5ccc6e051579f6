/*
 * Draws the processed frame as the parent view does. When enabled, it then redraws the unprocessed
 * frame clipped to one side of the view and strokes a divider at that side's inner edge. Both
 * frames use the same source crop and the whole view as destination, so the clip shows the
 * original exactly where the processed frame was.
 */
package com.selverel.mfemakeupkit.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * A makeup view that can show the frame without makeup on one side, over beforeVisibleAmount of
 * the view, split from the rest by a divider line.
 */
public class MFEBeforeAfterMakeupView extends MFEMakeupView {

    public enum BeforeViewSide {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Read only through the switch map ordinal in onDraw; any value not mapped to 2, 3 or 4 gets
     * the strip at the left.
     */
    BeforeViewSide beforeViewSide = BeforeViewSide.LEFT;
    private boolean beforeViewVisible = false;
    private float beforeVisibleAmount = 0.5f;
    private final Paint dividerPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MFEBeforeAfterMakeupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        dividerPaint.setColor(Color.WHITE);
        // 2 dp in pixels: at density 2 the stroke is 4 px.
        dividerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setBeforeViewVisible(boolean visible) {
        beforeViewVisible = visible;
        invalidate();
    }

    /**
     * The share of the view, from 0 to 1, that shows the frame without makeup.
     */
    public void setBeforeVisibleAmount(float amount) {
        // Clamped, so 1.4 becomes 1 and −0.2 becomes 0.
        beforeVisibleAmount = Math.max(0f, Math.min(1f, amount));
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both frames are set together by the frame output, so a null one means no frame has
        // arrived yet.
        if (!beforeViewVisible || originalFrame == null || processedFrame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // the before side's rectangle and its inner edge, where the divider goes
        Rect before;
        // −1 marks the axis left unused; each case sets only the other one.
        float dividerX = -1, dividerY = -1;
        switch (BeforeViewSideSwitchMap.sideOrdinals[beforeViewSide.ordinal()]) {
            case 2:
                // Example for this case: width 1000 and amount 0.3 give a strip from 700 to 1000,
                // with the divider at 700.
                before = new Rect(Math.round(width * (1 - beforeVisibleAmount)), 0, width, height);
                dividerX = before.left;
                break;
            case 3:
                before = new Rect(0, 0, width, Math.round(height * beforeVisibleAmount));
                dividerY = before.bottom;
                break;
            case 4:
                before = new Rect(0, Math.round(height * (1 - beforeVisibleAmount)), width, height);
                dividerY = before.top;
                break;
            case 1:
            default:
                // With amount 0 the strip is empty, yet dividerX is 0, so a line still runs down
                // the left edge.
                before = new Rect(0, 0, Math.round(width * beforeVisibleAmount), height);
                dividerX = before.right;
                break;
        }
        canvas.save();
        canvas.clipRect(before);
        // Drawn over the whole view and then clipped, so its pixels line up with the processed
        // frame beneath.
        canvas.drawBitmap(originalFrame, frameSourceRect(originalFrame), new Rect(0, 0, width, height), framePaint);
        canvas.restore();

        // A vertical divider when the strip is split left from right, otherwise a horizontal one
        // at dividerY.
        if (dividerX >= 0) {
            canvas.drawLine(dividerX, 0, dividerX, height, dividerPaint);
        } else {
            canvas.drawLine(0, dividerY, width, dividerY, dividerPaint);
        }
    }
}
