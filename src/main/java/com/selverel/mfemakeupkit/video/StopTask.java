/*
 * Ends recording by dropping pending messages and signaling end of stream to the audio encoder, so
 * draining can reach its last output. It then releases the encoders, closes the muxer and keeps
 * its final counters.
 */
package com.selverel.mfemakeupkit.video;

class StopTask implements Runnable {
    final VideoRecorder recorder;

    StopTask(VideoRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        recorder.encoderThread.getHandler().removeMessages(VideoRecorder.MSG_DRAIN);
        recorder.encoderThread.getHandler().removeMessages(VideoRecorder.MSG_AUDIO);
        try {
            recorder.audioEncoder.signalEndOfStream();
        } catch (IllegalStateException e) {
            recorder.errors.add(new MFEVideoRecordingError(e));
        }
        recorder.drainEncoders();
        recorder.releaseEncoders();
        recorder.muxer.reset();
        recorder.counters = recorder.muxer.getCounters();
    }
}
