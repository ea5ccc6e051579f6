/*
 * Receives the original frame, the processed frame and a crop on the main thread from a frame task
 * registered in setup, stores them and asks for a redraw. onDraw stretches the cropped processed
 * frame over the whole view. Subclasses draw over it using the stored frames and frameSourceRect.
 */
package com.selverel.mfemakeupkit.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.selverel.mfemakeupkit.FrameTask;
import com.selverel.mfemakeupkit.MFEMakeupEngine;
import com.selverel.mfemakeupkit.data.MFETrackingData;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows the engine's processed frames, cut to the zoom area and the view's aspect by its
 * ZoomAreaRectProvider.
 */
public class MFEMakeupView extends View {

    final AtomicReference<MFEMakeupZoomArea> mZoomAreaRef = new AtomicReference<>(MFEMakeupZoomArea.None);

    private final ZoomAreaRectProvider zoomAreaRectProvider = new ZoomAreaRectProvider(this);
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    Bitmap originalFrame;
    Bitmap processedFrame;
    private float[] cropRegion;

    public MFEMakeupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers the view's crop with the engine; from then on every processed frame is shown.
     */
    public void setup(MFEMakeupEngine engine) {
        // The output handler is the main thread's, so onFrame writes the fields on the same thread
        // where onDraw reads them.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        zoomAreaRectProvider.setOutput(new FrameTask.Output() {
            @Override
            public Handler getHandler() {
                return mainHandler;
            }

            @Override
            public int getOutputWidth() {
                // The view's size is read on every call, so the crop follows layout changes.
                return getWidth();
            }

            @Override
            public int getOutputHeight() {
                return getHeight();
            }

            @Override
            public void onFrame(Bitmap original, Bitmap processed, float[] crop, float[] textureCoordinates) {
                // All three are replaced together before invalidate, which keeps the bitmaps and
                // the crop matched.
                originalFrame = original;
                processedFrame = processed;
                cropRegion = crop;
                invalidate();
            }
        });
        engine.addFrameTask(zoomAreaRectProvider);
    }

    /**
     * The zoom area in frame pixels. None is the whole frame.
     */
    void jniCalculateZoomArea(MFEMakeupZoomArea zoomArea, int frameWidth, int frameHeight, MFETrackingData trackingData, RectF result) {
        // Ignores the zoom area and tracking data: a 640x480 frame always gives (0, 0, 640, 480).
        result.set(0, 0, frameWidth, frameHeight);
    }

    /**
     * The shown part of a frame of the given bitmap's size, in its pixels.
     */
    Rect frameSourceRect(Bitmap frame) {
        // cropRegion holds left, top, right and bottom as fractions, so {0, 0.25, 1, 0.75} on a
        // 400x400 bitmap gives (0, 100, 400, 300). It is null until the first frame arrives.
        return new Rect(Math.round(cropRegion[0] * frame.getWidth()), Math.round(cropRegion[1] * frame.getHeight()),
                Math.round(cropRegion[2] * frame.getWidth()), Math.round(cropRegion[3] * frame.getHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first frame, nothing beyond the View's own drawing happens.
        if (processedFrame != null) {
            canvas.drawBitmap(processedFrame, frameSourceRect(processedFrame), new Rect(0, 0, getWidth(), getHeight()), framePaint);
        }
    }
}
