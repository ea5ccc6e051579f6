/*
 * Wraps one MediaCodec encoder with a three-step state: createEncoder() makes the codec,
 * configureAndStart() configures and starts it, and reset() stops and releases everything back to
 * the first step. Between start and reset, callers take input buffers with dequeueInput(), fill
 * them and hand them back with queueInput(). They then pull encoded data with dequeueOutput() and
 * return it with releaseOutput(). Once an output carries the end-of-stream flag, both dequeue
 * methods return null until reset().
 */
package com.selverel.mfemakeupkit.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class CodecEncoder {
    private enum State {
        UNINITIALIZED,
        INITIALIZED,
        STARTED
    }
    private State state = State.UNINITIALIZED;
    private MediaCodec codec = null;
    private Surface inputSurface = null;
    /**
     * Shared with callers through getBufferInfo() and overwritten by every dequeueOutput(), so its
     * offset, size, flags and time must be read before the next call.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set by dequeueOutput() on the end-of-stream flag; cleared only by reset().
     */
    private boolean endOfStream = false;

    void createEncoder(@NonNull final String mime) throws IOException {
        if (isInitialized()) {
            return;
        }
        codec = MediaCodec.createEncoderByType(mime);
        state = State.INITIALIZED;
    }

    Surface getInputSurface() {
        return inputSurface;
    }

    MediaFormat getOutputFormat() throws IllegalStateException {
        if (!isInitialized()) {
            return null;
        }
        return codec.getOutputFormat();
    }

    boolean isInitialized() { return state != State.UNINITIALIZED; }

    boolean isStarted() { return state == State.STARTED; }

    void reset() {
        if (isStarted()) {
            // A failure to stop is ignored so the surface and codec below are still released.
            try {
                codec.stop();
            } catch (IllegalStateException e) {}
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (isInitialized()) {
            codec.release();
            codec = null;
            state = State.UNINITIALIZED;
        }
        // A fresh BufferInfo drops the flags of the last output, including end of stream.
        bufferInfo = new MediaCodec.BufferInfo();
        endOfStream = false;
    }

    void signalEndOfStream() throws MediaCodec.CodecException {
        if (!isStarted()) {
            return;
        }
        codec.signalEndOfInputStream();
    }

    CodecBuffer dequeueInput(final long timeout) throws IllegalStateException {
        if (!isStarted() || endOfStream) {
            return null;
        }
        final ByteBuffer[] inputBuffers = codec.getInputBuffers();
        final int inputBufferIndex = codec.dequeueInputBuffer(timeout);
        if (inputBufferIndex >= 0) {
            final ByteBuffer buffer = inputBuffers[inputBufferIndex];
            ((Buffer) buffer).clear();
            return new CodecBuffer(inputBufferIndex, buffer);
        }
        return null;
    }

    void configureAndStart(MediaFormat[] config, boolean useInputSurface) throws IllegalStateException, MediaCodec.CryptoException {
        if (!isInitialized()) {
            return;
        }
        // try each format in turn; only the last failure is rethrown
        for (int i = 0; i < config.length; i++) {
            try {
                codec.configure(config[i], null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (@NonNull IllegalStateException | MediaCodec.CryptoException error) {
                if (i >= config.length - 1) {
                    throw error;
                }
                continue;
            }
            break;
        }
        // Any old surface is dropped before making a new one; MediaCodec requires
        // createInputSurface() after configure() and before start().
        if (useInputSurface && inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (useInputSurface) {
            inputSurface = codec.createInputSurface();
        }
        codec.start();
        state = State.STARTED;
    }

    CodecBuffer dequeueOutput(final long timeout) throws IllegalStateException {
        if (!isStarted() || endOfStream) {
            return null;
        }
        ByteBuffer buffer = null;
        // A negative index is a MediaCodec info code such as try-again-later; the returned
        // CodecBuffer then carries that index with a null buffer.
        final int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeout);
        if (outputBufferIndex >= 0) {
            buffer = codec.getOutputBuffers()[outputBufferIndex];
            // Position and limit frame just the encoded bytes, so a reader gets exactly
            // bufferInfo.size bytes from bufferInfo.offset.
            if (buffer != null && bufferInfo.size > 0) {
                ((Buffer) buffer).position(bufferInfo.offset);
                ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
            }
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            endOfStream = true;
        }
        return new CodecBuffer(outputBufferIndex, buffer);
    }

    void releaseOutput(CodecBuffer codecBuffer) throws IllegalStateException {
        if (!isInitialized() || codecBuffer == null || !codecBuffer.isValid()) {
            return;
        }
        // render is false: the buffer goes back to the codec without being drawn to a surface.
        codec.releaseOutputBuffer(codecBuffer.index, false);
    }

    MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    void queueInput(CodecBuffer buffer, final int offset, final int size, final long timestamp) throws MediaCodec.CryptoException, IllegalStateException {
        if (buffer == null || !buffer.isValid()) {
            return;
        }
        codec.queueInputBuffer(buffer.index, offset, size, timestamp, 0);
    }
}
