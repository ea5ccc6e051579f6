/*
 * Starts the recorder's encoders, then opens the muxer on the output file, recording a failed open
 * as a RecordingFailed error.
 */
package com.selverel.mfemakeupkit.video;

import java.io.IOException;

class MuxerStartTask implements Runnable {
    final VideoRecorder recorder;

    MuxerStartTask(VideoRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        recorder.startEncoders();
        try {
            recorder.muxer.prepare(recorder.outputFile.getAbsolutePath(), recorder.hasVideo);
        } catch (IllegalArgumentException | IOException e) {
            recorder.errors.add(new MFEVideoRecordingError(e, MFEVideoRecordingError.Consequence.RecordingFailed));
        }
        // Runs after prepare(), which resets hasVideo, so a recording without a working video
        // encoder proceeds on audio alone.
        if (!recorder.videoEncoder.isStarted()) {
            recorder.muxer.setHasVideo(false);
        }
    }
}
