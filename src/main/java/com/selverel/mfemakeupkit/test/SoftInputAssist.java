/*
 * Keeps an activity's first content child sized to the window's visible area, so the layout
 * shrinks when the soft keyboard covers part of the screen. onResume registers a global-layout
 * listener on that child and onPause removes it, so both are expected to be called in step with
 * the activity lifecycle.
 */
package com.selverel.mfemakeupkit.test;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftInputAssist {
    private View rootView;
    private ViewGroup contentContainer;
    private ViewTreeObserver viewTreeObserver;
    private Rect contentAreaOfWindowBounds = new Rect();
    private FrameLayout.LayoutParams rootViewLayout;
    private int usableHeightPrevious = 0;

    /**
     * Requires the content view to have at least one child whose layout params are FrameLayout
     * params; the cast fails otherwise.
     */
    public SoftInputAssist(final Activity activity) {
        contentContainer = activity.findViewById(android.R.id.content);
        rootView = contentContainer.getChildAt(0);

        rootViewLayout = (FrameLayout.LayoutParams) rootView.getLayoutParams();
    }

    public void onPause() {
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnGlobalLayoutListener(listener);
        }
    }

    public void onResume() {
        // The observer is fetched again when absent or no longer alive; the first onResume always
        // takes this branch because the field starts null.
        if (viewTreeObserver == null || !viewTreeObserver.isAlive()) {
            viewTreeObserver = rootView.getViewTreeObserver();
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }

    public void onDestroy() {
        rootView = null;
        contentContainer = null;
        viewTreeObserver = null;
    }

    // resizes the root view to the visible window area whenever its height changes
    private ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            contentContainer.getWindowVisibleDisplayFrame(contentAreaOfWindowBounds);
            int usableHeightNow = contentAreaOfWindowBounds.height();
            // Comparing with the last height stops the requestLayout below from reapplying the
            // same size on every following layout pass; the field starts at 0, so the first pass
            // always applies.
            if (usableHeightNow != usableHeightPrevious) {
                rootViewLayout.height = usableHeightNow;
                rootView.layout(contentAreaOfWindowBounds.left, contentAreaOfWindowBounds.top, contentAreaOfWindowBounds.right, contentAreaOfWindowBounds.bottom);
                rootView.requestLayout();
                usableHeightPrevious = usableHeightNow;
            }
        }
    };

}
