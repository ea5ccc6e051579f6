/*
 * Bundles fixed encoder settings with the chosen frame size, and builds from them the MediaFormat
 * objects for the video and audio encoders.
 */
package com.selverel.mfemakeupkit.video;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

/**
 * Settings of one recording: H.264 video of the given size, fed as YUV420 planar frames, and
 * AAC mono sound read from the microphone in readSize chunks.
 */
final class RecordingConfig {
    final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    final String audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
    final int width;
    final int height;
    final int frameRate = 30;
    final int bitRate = 4000000;
    final int sampleRate = 44100;
    final int audioBitRate = 64000;
    final int readSize = 2048;
    final int readsPerBuffer = 4;
    final int[] audioSources = { MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.MIC };
    /**
     * Both timeouts are in microseconds, MediaCodec's unit for dequeue timeouts; 0 means do not
     * wait.
     */
    final long inputTimeoutUs = 10000;
    final long outputTimeoutUs = 0;

    /**
     * Encoders take even sizes only, so odd ones are rounded down.
     */
    RecordingConfig(int width, int height) {
        // Clearing the low bit rounds down: 641x481 becomes 640x480, and a size of 1 becomes 0.
        this.width = width & ~1;
        this.height = height & ~1;
    }

    /**
     * How long one read of readSize bytes of 16-bit mono sound lasts.
     */
    long readDurationMs() {
        // Each 16-bit sample is 2 bytes, so 2048 bytes are 1024 samples, and 1024 * 1000 / 44100 =
        // 23 ms after integer division.
        return readSize / 2 * 1000L / sampleRate;
    }

    MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // Frames fed to this encoder must use the YUV420 planar layout.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // A key frame every second, which at the configured rate is every 30 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    MediaFormat createAudioFormat() {
        // One channel, to match the mono channel mask set below.
        MediaFormat format = MediaFormat.createAudioFormat(audioMimeType, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        return format;
    }
}
