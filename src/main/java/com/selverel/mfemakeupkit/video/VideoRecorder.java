/*
 * Turns the engine's processed frames into YUV input for a video encoder and microphone reads into
 * input for an audio encoder, then moves both encoders' output into the muxer. start posts the
 * muxer start ahead of the first audio message and registers a frame task whose output handler is
 * the encoder thread. The audio message then reschedules itself every read duration while not
 * paused. Every queued input carries a timestamp counted from start, minus the paused time. stop
 * unregisters the task, then posts the stop work and the report on the same queue, so the report
 * sees the final counts and errors before the thread quits.
 */
package com.selverel.mfemakeupkit.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selverel.mfemakeupkit.FrameTask;
import com.selverel.mfemakeupkit.MFEMakeupEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the engine's processed frames and the microphone into an MP4 file. All encoding runs on
 * the encoder thread: message 51 reads and encodes sound and comes back every read's length,
 * message 52 drains the encoders after a video frame went in. Paused time is left out of the
 * timestamps.
 */
public class VideoRecorder {
    /**
     * Message codes handled by handleMessage; any other code makes it return false.
     */
    static final int MSG_AUDIO = 51;
    static final int MSG_DRAIN = 52;

    /**
     * Used when the constructor gets a non-positive width or height.
     */
    private static final int DEFAULT_WIDTH = 720;
    private static final int DEFAULT_HEIGHT = 1280;

    static final class EncoderThread extends HandlerThread {
        private final VideoRecorder recorder;
        private Handler handler;

        EncoderThread(VideoRecorder recorder) {
            super("VideoRecorder");
            this.recorder = recorder;
        }

        /**
         * Built once on the first call and shared by every caller. getLooper blocks until the
         * looper exists and gives null if the thread isn't alive, so start() has to run before the
         * first call.
         */
        synchronized Handler getHandler() {
            if (handler == null) {
                handler = new Handler(getLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        // Forwards every message to the recorder, so its return value decides
                        // whether the message counts as handled.
                        return recorder.handleMessage(message);
                    }
                });
            }
            return handler;
        }
    }

    final RecordingConfig config;
    final File outputFile;
    final MuxerWrapper muxer;
    final VideoEncoder videoEncoder;
    final CodecEncoder audioEncoder = new CodecEncoder();
    final AudioRecorder audioRecorder;
    final EncoderThread encoderThread = new EncoderThread(this);
    /**
     * stop passes the completion handler a copy taken on the encoder thread after StopTask, so
     * errors added later don't reach it.
     */
    final List<MFEVideoRecordingError> errors = Collections.synchronizedList(new ArrayList<MFEVideoRecordingError>());
    /**
     * Set by pause on the caller's thread, and read on the encoder thread by encodeFrame and the
     * audio loop.
     */
    final AtomicBoolean paused = new AtomicBoolean(false);
    Long pauseStartTime = null;
    /**
     * Nanoseconds, since presentationTimeUs subtracts it straight from System.nanoTime values.
     */
    long pausedDuration = 0;
    TrackCounters counters = new TrackCounters();
    boolean hasVideo = true;
    private RecordingProcessor processor;
    private long startTime;
    private long endTime;

    /**
     * A size of 0 takes the default portrait size.
     */
    public VideoRecorder(File outputFile, int width, int height) {
        this.outputFile = outputFile;
        // Each side falls back on its own: (file, 0, 1080) records 720x1080, and a negative size
        // acts like 0.
        config = new RecordingConfig(width > 0 ? width : DEFAULT_WIDTH, height > 0 ? height : DEFAULT_HEIGHT);
        muxer = new MuxerWrapper(config);
        videoEncoder = new VideoEncoder(config);
        audioRecorder = new AudioRecorder(config);
    }

    /**
     * Starts the encoders and the muxer on the encoder thread and registers for the engine's
     * frames.
     */
    public void start(MFEMakeupEngine engine, boolean sequential) {
        // Taken before anything is posted, so every presentation time counts from here.
        startTime = System.nanoTime();
        // The thread must be running before getHandler is called, or the looper lookup gives null.
        encoderThread.start();
        Handler handler = encoderThread.getHandler();
        // Posted ahead of the first audio message on the same queue, so it runs first.
        handler.post(new MuxerStartTask(this));
        // Starts the self-repeating audio loop in handleMessage.
        handler.sendEmptyMessage(MSG_AUDIO);
        processor = new RecordingProcessor(this, sequential);
        // Asks for the encoder's size and has frames delivered on the encoder thread; only the
        // processed bitmap and its texture coordinates are used.
        processor.setOutput(new FrameTask.Output() {
            @Override
            public Handler getHandler() {
                return encoderThread.getHandler();
            }

            @Override
            public int getOutputWidth() {
                return config.width;
            }

            @Override
            public int getOutputHeight() {
                return config.height;
            }

            @Override
            public void onFrame(Bitmap original, Bitmap processed, float[] cropRegion, float[] textureCoordinates) {
                encodeFrame(processed, textureCoordinates);
            }
        });
        // Registered last, so the thread and its first tasks already exist when frames start
        // arriving.
        engine.addFrameTask(processor);
    }

    public void pause() {
        // getAndSet lets only the first of several pause calls post a PauseTask.
        if (!paused.getAndSet(true)) {
            encoderThread.getHandler().post(new PauseTask(this));
        }
    }

    public void resume() {
        encoderThread.getHandler().post(new ResumeTask(this));
    }

    /**
     * Ends the recording; the handler gets the file, or null when no sound was written and so no
     * playable file exists, on the main thread.
     */
    public void stop(MFEMakeupEngine engine, final MFEMakeupEngine.RecordVideoOutputCompletionHandler handler) {
        // Removed first, so the engine hands no further frames to the recorder while it stops.
        engine.removeFrameTask(processor);
        endTime = System.nanoTime();
        Handler encoderHandler = encoderThread.getHandler();
        // Both runnables go on the encoder queue in this order, so the report below reads counters
        // and errors only after StopTask has run.
        encoderHandler.post(new StopTask(this));
        encoderHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the audio count decides: with no audio samples the handler gets a null file
                // and true as its second argument.
                final boolean written = counters.audioSamples > 0;
                // Copied here so errors added later can't change the list the main thread
                // receives.
                final ArrayList<MFEVideoRecordingError> result = new ArrayList<>(errors);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onVideoRecorded(written ? outputFile : null, !written, startTime, endTime, result);
                    }
                });
                // quitSafely handles messages that are already due and drops delayed ones, such as
                // a pending audio read.
                encoderThread.quitSafely();
            }
        });
    }

    private long presentationTimeUs() {
        // Example: 2.5 s after start with 0.5 s paused gives (2,500,000,000 − 500,000,000) / 1000
        // = 2,000,000 µs.
        return (System.nanoTime() - startTime - pausedDuration) / 1000;
    }

    boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_AUDIO:
                encodeAudio();
                if (!paused.get()) {
                    // Reschedules only while not paused, so a pause ends the loop after at most
                    // one more read.
                    encoderThread.getHandler().sendEmptyMessageDelayed(MSG_AUDIO, config.readDurationMs());
                }
                return true;
            case MSG_DRAIN:
                drainEncoders();
                return true;
            default:
                // false lets the Handler fall back to its own handleMessage.
                return false;
        }
    }

    /**
     * Each encoder fails on its own. A video failure resets only the video encoder and records a
     * skipped frame, so sound goes on. An audio failure marks the recording as failed. The
     * microphone starts either way.
     */
    void startEncoders() {
        try {
            videoEncoder.prepareEncoder();
            videoEncoder.startEncoder();
        } catch (IOException | RuntimeException error) {
            videoEncoder.reset();
            errors.add(new MFEVideoRecordingError(error, MFEVideoRecordingError.Consequence.SkippedVideoFrame));
        }
        try {
            audioEncoder.createEncoder(config.audioMimeType);
            audioEncoder.configureAndStart(new MediaFormat[] { config.createAudioFormat() }, false);
        } catch (IOException | RuntimeException error) {
            audioEncoder.reset();
            errors.add(new MFEVideoRecordingError(error, MFEVideoRecordingError.Consequence.RecordingFailed));
        }
        audioRecorder.start();
    }

    private void encodeAudio() {
        try {
            // Waits at most inputTimeoutUs; with no free buffer this pass queues nothing but still
            // drains.
            CodecBuffer input = audioEncoder.dequeueInput(config.inputTimeoutUs);
            if (input != null) {
                int bytesRead = audioRecorder.read(input);
                // A read of zero or fewer bytes queues nothing.
                if (bytesRead > 0) {
                    audioEncoder.queueInput(input, 0, bytesRead, presentationTimeUs());
                }
            }
        } catch (IllegalStateException error) {
            errors.add(new MFEVideoRecordingError(error, MFEVideoRecordingError.Consequence.RecordingFailed));
        }
        // Draining after every read keeps audio output moving even when no video frames arrive.
        drainEncoders();
    }

    /**
     * Scales the frame's part named by the texture coordinates to the encoder's size and queues it
     * as a YUV420 planar frame. A frame that can't go in throws, which FrameTask records as a
     * skipped frame.
     */
    private void encodeFrame(Bitmap frame, float[] textureCoordinates) {
        // Frames that arrive while paused or before the video encoder runs are dropped silently,
        // not recorded as skipped.
        if (paused.get() || !videoEncoder.isStarted()) {
            return;
        }
        CodecBuffer input = videoEncoder.nextInput();
        if (input == null) {
            throw new IllegalStateException("the video encoder has no free input buffer");
        }
        // Texture coordinates are fractions with y flipped: x comes from entries 0 and 2, the top
        // from 1 − entry 5 and the bottom from 1 − entry 1. For a 100x200 frame with x from 0 to 1
        // and entries 1 and 5 at 0.25 and 0.75, the source is (0, 50, 100, 150).
        Rect source = new Rect(Math.round(textureCoordinates[0] * frame.getWidth()), Math.round((1f - textureCoordinates[5]) * frame.getHeight()),
                Math.round(textureCoordinates[2] * frame.getWidth()), Math.round((1f - textureCoordinates[1]) * frame.getHeight()));
        // A new ARGB bitmap at the encoder's size for every frame; bitmap filtering smooths the
        // scaling.
        Bitmap scaled = Bitmap.createBitmap(config.width, config.height, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(frame, source, new Rect(0, 0, config.width, config.height), new Paint(Paint.FILTER_BITMAP_FLAG));
        byte[] yuv = toYuv420Planar(scaled);
        // At 720x1280 a frame needs 1,382,400 bytes, and a smaller buffer throws before anything
        // is written into it.
        if (input.buffer.capacity() < yuv.length) {
            throw new IllegalStateException("a frame of " + yuv.length + " bytes does not fit the encoder's " + input.buffer.capacity());
        }
        input.buffer.put(yuv);
        videoEncoder.queueInput(input, 0, yuv.length, presentationTimeUs());
        // Drains after each frame, so encoded video reaches the muxer without waiting for the next
        // audio message.
        encoderThread.getHandler().sendEmptyMessage(MSG_DRAIN);
    }

    /**
     * Converts ARGB to YUV420 planar with integer BT.601 limited-range weights: a full Y plane,
     * then U and V planes a quarter of its size each.
     */
    private static byte[] toYuv420Planar(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uPlane = width * height;
        // At 720x1280, Y fills bytes 0 to 921,599, U starts at 921,600 and V at 1,152,000.
        int vPlane = uPlane + uPlane / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                // White (255, 255, 255) gives (220·255 + 128) >> 8 = 219, plus 16 = 235; black
                // gives 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma takes the top-left pixel of each 2x2 block, with no averaging over the
                // block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int chroma = (y / 2) * (width / 2) + x / 2;
                    // For grey pixels the weights sum to zero, so U and V both land at 128.
                    yuv[uPlane + chroma] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[vPlane + chroma] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /**
     * Moves every finished sample from both encoders to the muxer; the tracks are added as soon
     * as the encoders know their formats.
     */
    void drainEncoders() {
        // One try covers both drains: if the video drain throws, audio is not drained on this
        // pass.
        try {
            drain(videoEncoder, true);
            drain(audioEncoder, false);
        } catch (IllegalStateException | IllegalArgumentException error) {
            errors.add(new MFEVideoRecordingError(error, MFEVideoRecordingError.Consequence.RecordingFailed));
        }
    }

    /**
     * Stops when nothing is ready within outputTimeoutUs or the index is invalid. A format-change
     * result is the one invalid index that doesn't stop the loop.
     */
    private void drain(CodecEncoder encoder, boolean video) {
        while (true) {
            CodecBuffer output = encoder.dequeueOutput(config.outputTimeoutUs);
            if (output == null || (!output.isValid() && output.index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)) {
                return;
            }
            if (video) {
                // The track is handed the encoder's current output format on every pass, before
                // each sample is written.
                muxer.addVideoTrack(encoder.getOutputFormat());
                muxer.writeVideoSample(output, encoder.getBufferInfo());
            } else {
                muxer.addAudioTrack(encoder.getOutputFormat());
                muxer.writeAudioSample(output, encoder.getBufferInfo());
            }
            // Released only after the write, which hands the buffer back to the encoder.
            encoder.releaseOutput(output);
        }
    }

    /**
     * Resets both encoders and releases the microphone.
     */
    void releaseEncoders() {
        videoEncoder.reset();
        audioEncoder.reset();
        audioRecorder.release();
    }
}
