/*
 * Pauses recording by dropping pending drain and audio messages, draining and releasing the
 * encoders, then noting when the pause began for ResumeTask.
 */
package com.selverel.mfemakeupkit.video;

class PauseTask implements Runnable {
    final VideoRecorder recorder;

    PauseTask(VideoRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        recorder.encoderThread.getHandler().removeMessages(VideoRecorder.MSG_DRAIN);
        recorder.encoderThread.getHandler().removeMessages(VideoRecorder.MSG_AUDIO);
        recorder.drainEncoders();
        recorder.releaseEncoders();
        recorder.pauseStartTime = System.nanoTime();
    }
}
