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
    protected float[] calculateCropRegion(int frameWidth, int frameHeight, int viewWidth, int viewHeight, MFETrackingData mFETrackingData, MFEMakeupProductCategory mFEMakeupProductCategory) {
        float[] a;
        if (mFETrackingData == null) {
            // A missing tracking result becomes an empty one, so the native zoom call always
            // receives a non-null object.
            mFETrackingData = new MFETrackingData(null, 0);
        }
        MFEMakeupZoomArea zoomArea = (MFEMakeupZoomArea) this.makeupView.mZoomAreaRef.get();
        if (zoomArea == null) {
            // A cleared or unset zoom-area reference falls back to None.
            zoomArea = MFEMakeupZoomArea.None;
        }
        RectF rectF = new RectF();
        this.makeupView.jniCalculateZoomArea(zoomArea, frameWidth, frameHeight, mFETrackingData, rectF);
        RectF fittedRect = RectUtils.fitAspectRect(rectF.width(), rectF.height(), viewWidth, viewHeight);
        RectF rectF2 = new RectF(fittedRect);
        // move the fitted rect back into the zoom area's position
        rectF2.offset(rectF.left, rectF.top);
        // If the fitted rect has zero width or height, use the base class's crop instead.
        if (rectF2.isEmpty()) {
            a = super.calculateCropRegion(frameWidth, frameHeight, viewWidth, viewHeight, mFETrackingData, mFEMakeupProductCategory);
        } else {
            a = RectUtils.normalizeRect(rectF2, frameWidth, frameHeight);
        }
        return a;
    }
}
