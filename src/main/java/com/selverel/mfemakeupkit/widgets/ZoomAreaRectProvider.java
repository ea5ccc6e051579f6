/*
 * Turns a makeup view's current zoom area into a crop region. Native code fills a zoom rect for
 * the frame. That rect is fitted to the view's width and height, offset back to the zoom rect's
 * corner, and passed to RectUtils.normalizeRect with the frame size.
 */
package com.selverel.mfemakeupkit.widgets;

import android.graphics.RectF;

import com.selverel.mfemakeupkit.FrameTask;
import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.utils.RectUtils;

class ZoomAreaRectProvider extends FrameTask {

    final MFEMakeupView makeupView;

    ZoomAreaRectProvider(MFEMakeupView view) {
        this.makeupView = view;
    }

    @Override
    protected float[] calculateCropRegion(int frameWidth, int frameHeight, int viewWidth, int viewHeight, MFETrackingData trackingData, MFEMakeupProductCategory category) {
        if (trackingData == null) {
            // Missing tracking data becomes an empty MFETrackingData, so the native call receives
            // an object.
            trackingData = new MFETrackingData(null, 0);
        }
        MFEMakeupZoomArea zoomArea = this.makeupView.mZoomAreaRef.get();
        // An unset or cleared reference falls back to None.
        if (zoomArea == null) {
            zoomArea = MFEMakeupZoomArea.None;
        }
        RectF zoomRect = new RectF();
        this.makeupView.jniCalculateZoomArea(zoomArea, frameWidth, frameHeight, trackingData, zoomRect);
        RectF fittedRect = RectUtils.fitAspectRect(zoomRect.width(), zoomRect.height(), viewWidth, viewHeight);
        // move the fitted rect back into the zoom area's position
        fittedRect.offset(zoomRect.left, zoomRect.top);
        // An empty fitted rect defers to the base FrameTask crop region.
        if (fittedRect.isEmpty()) {
            return super.calculateCropRegion(frameWidth, frameHeight, viewWidth, viewHeight, trackingData, category);
        } else {
            return RectUtils.normalizeRect(fittedRect, frameWidth, frameHeight);
        }
    }
}
