/*
 * A MediaCodec index and buffer pair; isValid requires both a non-negative index and a buffer
 * before the pair is used.
 */
package com.selverel.mfemakeupkit.video;

import java.nio.ByteBuffer;

/**
 * A codec buffer and its index; a negative index is MediaCodec's status for "no buffer".
 */
final class CodecBuffer {
    final int index;
    final ByteBuffer buffer;

    CodecBuffer(int index, ByteBuffer buffer) {
        this.index = index;
        this.buffer = buffer;
    }

    boolean isValid() {
        return index >= 0 && buffer != null;
    }
}
