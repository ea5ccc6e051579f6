/*
 * Hands each processed frame from the engine to one output, working out per frame a crop region
 * and texture coordinates from the frame's and the output's sizes, then running the output's
 * onFrame on the output's Handler. Without sequential mode, each submit stores its delivery
 * runnable in newestFrame before posting it. A delivery runs only while it is still the stored
 * one, so a burst of frames collapses into the last. Subclasses change the crop and coordinates by
 * overriding the two protected methods, and they see errors through onErrors and onFrameError.
 */
package com.selverel.mfemakeupkit;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.utils.MFEGLUtil;
import com.selverel.mfemakeupkit.utils.RectUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A consumer of the engine's processed frames, such as a view or the video recorder. The engine
 * submits every frame; the task works out the crop for its output and delivers the frame on the
 * output's thread. A sequential task gets every frame in order; any other task gets only the
 * newest, so frames that pile up while its thread is busy are skipped.
 */
public abstract class FrameTask
{
    public interface Output
    {
        Handler getHandler();
        int getOutputWidth();
        int getOutputHeight();
        void onFrame(Bitmap original, Bitmap processed, float[] cropRegion, float[] textureCoordinates);
    }

    /**
     * Fixed at construction. True makes every posted delivery run, in post order, instead of only
     * the newest.
     */
    private final boolean sequential;
    /**
     * The last non-sequential delivery posted, compared by identity. An older runnable that
     * reaches the output's thread after a newer submit does nothing.
     */
    private final AtomicReference<Runnable> newestFrame = new AtomicReference<>();
    /**
     * Volatile because setOutput can run on any thread while submit runs on the engine's render
     * thread. submit reads it once into target, so one delivery uses one output throughout.
     */
    private volatile Output output;

    public FrameTask()
    {
        this(false);
    }

    public FrameTask(boolean sequential)
    {
        this.sequential = sequential;
    }

    public void setOutput(Output output)
    {
        this.output = output;
    }

    /**
     * Called by the engine for each processed frame. Nothing is delivered while the task has no
     * output or the output has no size yet.
     */
    void submit(final Bitmap original, final Bitmap processed, final MFETrackingData trackingData, final MFEMakeupProductCategory category)
    {
        final Output target = output;
        if (target == null || processed == null) {
            return;
        }
        // Size is read at submit time, not at delivery, so the crop matches the output as it was
        // when the frame came; a view that still reports 0 gets nothing.
        final int width = target.getOutputWidth();
        final int height = target.getOutputHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                // Example: frames A then B are submitted before the handler runs. newestFrame
                // holds B, so A's run returns at once and only B reaches onFrame.
                if (!sequential && newestFrame.get() != this) {
                    return;
                }
                // A RuntimeException from the crop, the coordinates or onFrame goes to
                // onFrameError and does not stop later deliveries; other throwables reach the
                // handler's thread.
                try {
                    float[] cropRegion = calculateCropRegion(processed.getWidth(), processed.getHeight(), width, height, trackingData, category);
                    float[] textureCoordinates = getTextureCoordinates(processed.getWidth(), processed.getHeight(), width, height);
                    target.onFrame(original, processed, cropRegion, textureCoordinates);
                } catch (RuntimeException error) {
                    onFrameError(error);
                }
            }
        };
        // Stored before posting, so the delivery is already the newest when it runs; storing it
        // after the post could let a fast handler see the previous runnable and drop this frame.
        if (!sequential) {
            newestFrame.set(delivery);
        }
        target.getHandler().post(delivery);
    }

    /**
     * {left, top, right, bottom} of the frame, as fractions, that the output shows. By default the
     * centre of the frame cut to the output's aspect.
     */
    protected float[] calculateCropRegion(int frameWidth, int frameHeight, int viewWidth, int viewHeight, MFETrackingData trackingData, MFEMakeupProductCategory category)
    {
        // Works in frame pixels first, then normalizeRect expresses the rect as fractions of the
        // frame size. Tracking data and category are not used here and are only available to
        // overrides.
        RectF fitted = RectUtils.fitAspectRect(frameWidth, frameHeight, viewWidth, viewHeight);
        return RectUtils.normalizeRect(fitted, frameWidth, frameHeight);
    }

    /**
     * The part of the frame, as texture coordinates, that fills the output; the whole frame by
     * default.
     */
    protected float[] getTextureCoordinates(int rotatedWidth, int rotatedHeight, int outputWidth, int outputHeight)
    {
        // The same array object is returned for every frame and every task.
        return MFEGLUtil.untransformedTextureCoordinates;
    }

    /**
     * Errors of the engine's frame source; fatal ones mean no more frames will come.
     */
    protected void onErrors(boolean isFatal, ArrayList<Throwable> errors)
    {
        // Reached from CameraController's error listener through the engine, so on the render
        // thread. Each error is logged as a warning, prefixed when fatal.
        for (Throwable error : errors) {
            Log.w("FrameTask", (isFatal ? "fatal: " : "") + error);
        }
    }

    /**
     * An error while delivering one frame to the output; later frames still come.
     */
    protected void onFrameError(Throwable error)
    {
        Log.w("FrameTask", "frame skipped: " + error);
    }
}
