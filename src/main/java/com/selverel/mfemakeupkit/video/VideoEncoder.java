/*
 * Binds CodecEncoder to the recording config: the codec comes from its mime type, dequeues use its
 * input and output timeouts, and start configures with the single format from createFormat().
 */
package com.selverel.mfemakeupkit.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;

import java.io.IOException;

class VideoEncoder extends CodecEncoder {
    @NonNull
    private final RecordingConfig config;

    VideoEncoder(@NonNull final RecordingConfig config) {
        this.config = config;
    }

    CodecBuffer nextOutput() throws IllegalStateException {
        return super.dequeueOutput(config.outputTimeoutUs);
    }

    CodecBuffer nextInput() throws IllegalStateException {
        return super.dequeueInput(config.inputTimeoutUs);
    }

    void prepareEncoder() throws IOException {
        super.createEncoder(config.mimeType);
    }

    void startEncoder() throws IllegalStateException, MediaCodec.CryptoException {
        // Passes false for the input surface, so getInputSurface() stays null for this encoder.
        super.configureAndStart(new MediaFormat[]{config.createFormat()}, false);
    }
}
