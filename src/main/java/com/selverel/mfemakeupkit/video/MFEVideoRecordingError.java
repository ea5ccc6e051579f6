/*
 * Wraps a throwable with how much it hurt the recording; the one-argument constructor marks the
 * consequence Unknown.
 */
package com.selverel.mfemakeupkit.video;

/**
 * An error during a recording and what it cost the video.
 */
public class MFEVideoRecordingError {
    public enum Consequence {
        Unknown,
        RecordingFailed,
        SkippedVideoFrame
    }

    public final Throwable error;
    public final Consequence consequence;

    public MFEVideoRecordingError(Throwable error) {
        this(error, Consequence.Unknown);
    }

    public MFEVideoRecordingError(Throwable error, Consequence consequence) {
        this.error = error;
        this.consequence = consequence;
    }
}
