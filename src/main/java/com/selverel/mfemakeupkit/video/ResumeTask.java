/*
 * Restarts the encoders after a pause and adds the time spent paused to pausedDuration.
 */
package com.selverel.mfemakeupkit.video;

class ResumeTask implements Runnable {
    final VideoRecorder recorder;

    ResumeTask(VideoRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        // getAndSet makes resuming a recorder that is not paused a no-op.
        if (recorder.paused.getAndSet(false)) {
            if (recorder.pauseStartTime != null) {
                // Negative differences count as zero.
                recorder.pausedDuration += Math.max(0L, System.nanoTime() - recorder.pauseStartTime);
                recorder.pauseStartTime = null;
            }
            recorder.startEncoders();
            // Without a running video encoder, the muxer stops waiting for a video track.
            if (!recorder.videoEncoder.isStarted()) {
                recorder.muxer.setHasVideo(false);
            }
            // Avoids queuing a second audio message while one is pending.
            if (!recorder.encoderThread.getHandler().hasMessages(VideoRecorder.MSG_AUDIO)) {
                recorder.encoderThread.getHandler().sendEmptyMessage(VideoRecorder.MSG_AUDIO);
            }
        }
    }
}
