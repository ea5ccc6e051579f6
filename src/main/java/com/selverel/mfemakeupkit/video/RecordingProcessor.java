/*
 * Frame task for recording that maps each rotated frame onto the encoder size. It turns frame and
 * batch errors into entries in the recorder's error list, which other recorder tasks also add to.
 */
package com.selverel.mfemakeupkit.video;

import android.graphics.Rect;

import com.selverel.mfemakeupkit.FrameTask;
import com.selverel.mfemakeupkit.utils.CropUtils;

import java.util.ArrayList;

class RecordingProcessor extends FrameTask {
    final VideoRecorder recorder;

    RecordingProcessor(VideoRecorder recorder, boolean sequential) {
        super(sequential);
        this.recorder = recorder;
    }

    @Override
    protected float[] getTextureCoordinates(int rotatedWidth, int rotatedHeight, final int encoderWidth, final int encoderHeight) {
        // When CropUtils returns an empty rect, the base coordinates are kept; otherwise the crop
        // rect becomes texture coordinates for the encoder size.
        final Rect crop = CropUtils.getCropRect(rotatedWidth, rotatedHeight, encoderWidth, encoderHeight);
        if (crop.isEmpty()) {
            return super.getTextureCoordinates(rotatedWidth, rotatedHeight, encoderWidth, encoderHeight);
        }
        return CropUtils.cropToTextureCoordinates(crop, encoderWidth, encoderHeight);
    }

    @Override
    protected void onErrors(boolean isFatal, ArrayList<Throwable> errors) {
        // A null list or null entries add nothing.
        if (errors == null)
            return;

        for (Throwable error : errors) {
            if (error == null)
                continue;
            // Fatal errors are recorded as RecordingFailed, while non-fatal ones keep the default
            // consequence.
            if (isFatal)
                recorder.errors.add(new MFEVideoRecordingError(error, MFEVideoRecordingError.Consequence.RecordingFailed));
            else
                recorder.errors.add(new MFEVideoRecordingError(error));
        }
    }

    @Override
    protected void onFrameError(Throwable error) {
        // Each frame error becomes a SkippedVideoFrame entry; null is ignored.
        if (error != null)
            recorder.errors.add(new MFEVideoRecordingError(error, MFEVideoRecordingError.Consequence.SkippedVideoFrame));
    }
}
