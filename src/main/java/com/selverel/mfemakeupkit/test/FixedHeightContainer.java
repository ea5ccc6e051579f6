/*
 * Measures its children against an exact height equal to the largest height spec it has ever
 * received, so a later smaller spec does not shrink it. The width spec passes through unchanged.
 */
package com.selverel.mfemakeupkit.test;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Keeps its height at the largest height it has been measured with.
 */
public class FixedHeightContainer extends FrameLayout {

    int maxHeight = 0;

    public FixedHeightContainer(@NonNull Context context) {
        super(context);
    }

    public FixedHeightContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedHeightContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int currentHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight < currentHeight) maxHeight = currentHeight;
        // EXACTLY imposes maxHeight even when the parent offered a smaller or AT_MOST size; if
        // only size-0 specs have been seen, the height is 0.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
    }
}
