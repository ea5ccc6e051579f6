/*
 * Checks the recorder's rules in isolation on a 480 by 480 RecordingConfig. MuxerWrapper writes
 * only once both tracks exist and the first audio sample arrives, and it adds a placeholder video
 * sample when none was written. ResumeTask subtracts a pause only once, and RecordingProcessor
 * maps errors to consequences and computes crop coordinates. Samples are zero-filled buffers whose
 * sizes make the file length easy to count.
 */
package com.selverel.mfemakeupkit.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the recorder rests on: when the muxer starts, the placeholder video sample, paused
 * time, what errors cost and where frames are cropped.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {
    private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rules.mp4");
    private final RecordingConfig config = new RecordingConfig(480, 480);

    /**
     * Buffer index 0 holding size zero bytes; only the size matters to the muxer counts and the
     * file length.
     */
    private static CodecBuffer sample(int size) {
        return new CodecBuffer(0, ByteBuffer.wrap(new byte[size]));
    }

    /**
     * Offset 0, the given size, the presentation time in microseconds and no flags.
     */
    private static MediaCodec.BufferInfo info(int size, long timeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, timeUs, 0);
        return info;
    }

    @Test
    public void muxerStartsWithTheFirstSoundOnceEveryTrackIsThere() throws Exception {
        MuxerWrapper muxer = new MuxerWrapper(config);
        muxer.prepare(file.getPath(), true);
        assertTrue(muxer.addAudioTrack(MediaFormat.createAudioFormat(config.audioMimeType, 44100, 1)));
        // Audio that arrives before the video track exists is dropped, not queued: the final audio
        // count is 1.
        muxer.writeAudioSample(sample(10), info(10, 5));
        assertEquals("no video track yet", 0, muxer.getCounters().audioSamples);
        assertTrue(muxer.addVideoTrack(config.createFormat()));
        // Both tracks now exist, but the muxer waits for audio, so this video sample at 6 µs is
        // dropped too.
        muxer.writeVideoSample(sample(10), info(10, 6));
        assertEquals("not started yet", 0, muxer.getCounters().videoSamples);
        // This first audio sample starts the muxer and is written. The video sample at 8 µs
        // follows it, and the empty sample at 9 µs is skipped.
        muxer.writeAudioSample(sample(10), info(10, 7));
        muxer.writeVideoSample(sample(10), info(10, 8));
        muxer.writeVideoSample(sample(0), info(0, 9));
        assertEquals(1, muxer.getCounters().audioSamples);
        assertEquals(1, muxer.getCounters().videoSamples);
        muxer.reset();
        // Only the two 10-byte samples reach the file, which makes 20 bytes.
        assertEquals(20, file.length());
    }

    @Test
    public void aVideoTrackWithoutSamplesGetsOnePlaceholder() throws Exception {
        MuxerWrapper muxer = new MuxerWrapper(config);
        muxer.prepare(file.getPath(), true);
        muxer.addAudioTrack(MediaFormat.createAudioFormat(config.audioMimeType, 44100, 1));
        muxer.addVideoTrack(config.createFormat());
        muxer.writeAudioSample(sample(10), info(10, 7));
        // With no video written, reset inserts one placeholder sample. It counts as a video
        // sample, but hasVideoSamples stays false.
        muxer.reset();
        assertEquals(1, muxer.getCounters().videoSamples);
        assertFalse(muxer.getCounters().hasVideoSamples);
        // The file holds the 10-byte audio sample plus a placeholder of config.readSize bytes.
        assertEquals(10 + config.readSize, file.length());
    }

    @Test
    public void pausedTimeIsLeftOutOnce() {
        VideoRecorder recorder = new VideoRecorder(file, 0, 0);
        // The thread is started here and quit at the end of the test, after the encoders are
        // released.
        recorder.encoderThread.start();
        recorder.paused.set(true);
        // The pause began two seconds ago, in System.nanoTime units.
        recorder.pauseStartTime = System.nanoTime() - 2_000_000_000L;
        new ResumeTask(recorder).run();
        assertTrue(recorder.pausedDuration >= 2_000_000_000L);
        long paused = recorder.pausedDuration;
        // Running ResumeTask again adds nothing, so the same pause is never counted twice.
        new ResumeTask(recorder).run();
        assertEquals(paused, recorder.pausedDuration);

        recorder.paused.set(true);
        // A start one second ahead gives a span of -1e9 ns, which leaves pausedDuration as it was.
        recorder.pauseStartTime = System.nanoTime() + 1_000_000_000L;
        new ResumeTask(recorder).run();
        assertEquals("a pause that starts later counts as none", paused, recorder.pausedDuration);
        recorder.releaseEncoders();
        recorder.encoderThread.quit();
    }

    @Test
    public void errorsCostWhatTheirKindSays() {
        VideoRecorder recorder = new VideoRecorder(file, 0, 0);
        RecordingProcessor processor = new RecordingProcessor(recorder, true);
        // Null entries and null frame errors are dropped, so five inputs yield three errors.
        // Errors passed with true map to RecordingFailed, those passed with false map to Unknown,
        // and a frame error maps to SkippedVideoFrame.
        processor.onErrors(true, new ArrayList<>(Arrays.asList(new RuntimeException("camera"), null)));
        processor.onErrors(false, new ArrayList<Throwable>(Arrays.asList(new RuntimeException("frame source"))));
        processor.onFrameError(new RuntimeException("frame"));
        processor.onFrameError(null);
        assertEquals(3, recorder.errors.size());
        assertEquals(MFEVideoRecordingError.Consequence.RecordingFailed, recorder.errors.get(0).consequence);
        assertEquals(MFEVideoRecordingError.Consequence.Unknown, recorder.errors.get(1).consequence);
        assertEquals(MFEVideoRecordingError.Consequence.SkippedVideoFrame, recorder.errors.get(2).consequence);
    }

    @Test
    public void framesAreCroppedToTheEncodersAspect() {
        RecordingProcessor processor = new RecordingProcessor(new VideoRecorder(file, 0, 0), false);
        // A 640 by 480 frame fed to a 480 by 480 encoder keeps 480/640 = 0.75 of the width,
        // trimming 0.125 from each side. Coordinates come as (u0,v0), (u1,v0), (u0,v1), (u1,v1).
        assertArrayEquals(new float[] { 0.125f, 0f, 0.875f, 0f, 0.125f, 1f, 0.875f, 1f },
                processor.getTextureCoordinates(640, 480, 480, 480), 1e-6f);
        // A portrait 480 by 640 frame trims 0.125 from the top and bottom instead.
        assertArrayEquals(new float[] { 0f, 0.125f, 1f, 0.125f, 0f, 0.875f, 1f, 0.875f },
                processor.getTextureCoordinates(480, 640, 480, 480), 1e-6f);
        assertArrayEquals("no frame size: the whole frame", new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f },
                processor.getTextureCoordinates(0, 0, 480, 480), 1e-6f);
    }
}
