/*
 * Captures mono 16-bit PCM from the first audio source in the config that both initializes and
 * starts, and copies it into codec input buffers. start() opens the recorder once, read() fills
 * one buffer per call with up to readSize bytes, and release() drops the recorder so start() can
 * run again. When no recorder is open, read() still yields readSize bytes of silence, so the audio
 * path keeps flowing without a microphone.
 */
package com.selverel.mfemakeupkit.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.support.annotation.NonNull;

import java.nio.Buffer;

final class AudioRecorder {
    /**
     * Null until start() succeeds and again after release(); read() switches to silence while it
     * is null.
     */
    private AudioRecord audioRecord = null;

    @NonNull
    private final RecordingConfig config;

    AudioRecorder(@NonNull final RecordingConfig config) {
        this.config = config;
    }

    boolean start() {
        // Returns false when already started, leaving the open recorder untouched.
        if (audioRecord != null)
            return false;

        final int minBufferSize = AudioRecord.getMinBufferSize(config.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Uses readsPerBuffer*readSize unless that is under the platform minimum; then it rounds
        // the minimum up to whole reads and doubles it. For example, readSize 2048 with minimum
        // 3584 gives (3584/2048+1)*2048*2 = 8192.
        final int bufferSize = (config.readsPerBuffer * config.readSize) < minBufferSize ? ((minBufferSize / config.readSize) + 1) * config.readSize * 2 : config.readsPerBuffer * config.readSize;

        // try each audio source until one records
        for (final int audioSource : config.audioSources) {
            try {
                audioRecord = new AudioRecord(audioSource, config.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (final Exception ignored) {
                audioRecord = null;
            }

            if (audioRecord != null) {
                try {
                    audioRecord.startRecording();
                } catch (@NonNull final IllegalStateException ignored) {
                    audioRecord.release();
                    audioRecord = null;
                }
            }

            if (audioRecord != null) {
                break;
            }
        }

        return audioRecord != null;
    }

    void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    int read(CodecBuffer buffer) {
        if (buffer == null || !buffer.isValid())
            return -2;

        if (audioRecord == null) {
            // no recorder: fill buffer with silence
            buffer.buffer.put(new byte[config.readSize]);
            ((Buffer) buffer.buffer).flip();
            return config.readSize;
        }

        final int bytesRead = audioRecord.read(buffer.buffer, config.readSize);
        if (bytesRead > 0) {
            ((Buffer) buffer.buffer).position(bytesRead);
            ((Buffer) buffer.buffer).flip();
        }
        return bytesRead;
    }
}
