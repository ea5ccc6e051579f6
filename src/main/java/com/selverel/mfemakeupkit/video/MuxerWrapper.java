/*
 * Feeds encoded audio and video into an MPEG-4 MediaMuxer and finishes the file. prepare() opens a
 * new file with fresh sample counters, and the add*Track() methods register formats while the
 * muxer is only initialized. The first audio sample written after every expected track exists
 * starts the muxer. Video samples arriving before that start are dropped. reset() closes the file,
 * padding an empty video track first, and leaves the counters readable until the next prepare().
 */
package com.selverel.mfemakeupkit.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;

final class MuxerWrapper {
    private enum State {
        UNINITIALIZED,
        INITIALIZED,
        STARTED
    }
    private State state = State.UNINITIALIZED;
    private boolean audioTrackAdded = false;
    private boolean videoTrackAdded = false;
    /**
     * Whether a video track is expected; while true, the muxer will not start until
     * addVideoTrack() succeeds.
     */
    private boolean hasVideo = false;
    private int audioTrack = -1;
    private int videoTrack = -1;
    /**
     * Time of the first audio sample written, used as the time of any padding video sample.
     */
    private long startTimeUs = 0;

    @NonNull
    private TrackCounters counters = new TrackCounters();
    private MediaMuxer muxer = null;

    @NonNull
    private final RecordingConfig config;

    MuxerWrapper(@NonNull final RecordingConfig config) {
        this.config = config;
    }

    void prepare(@NonNull final String path, final boolean hasVideo) throws IllegalArgumentException, IOException {
        reset();

        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        state = State.INITIALIZED;
        this.hasVideo = hasVideo;

        counters = new TrackCounters();
    }

    void reset() {
        // Only a started muxer with at least one audio sample is stopped; otherwise it is just
        // released.
        if (state == State.STARTED && counters.audioSamples > 0) {
            try {
                // a track without samples would make stop() fail, so write one empty sample
                if (videoTrackAdded && counters.videoSamples <= 0) {
                    // The padding sample is readSize zero bytes flagged as a key frame at the
                    // audio start time.
                    final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[config.readSize]);
                    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.offset = 0;
                    bufferInfo.presentationTimeUs = startTimeUs;
                    bufferInfo.size = config.readSize;
                    bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;

                    muxer.writeSampleData(videoTrack, byteBuffer, bufferInfo);

                    counters.videoSamples = 1;
                }
            } catch (@NonNull IllegalStateException | IllegalArgumentException error) {
                // A failed padding write leaves videoSamples at 0, which skips stop() below.
                counters.videoSamples = 0;
            }
            if (!videoTrackAdded || counters.videoSamples > 0) try {
                muxer.stop();
            } catch (@NonNull IllegalStateException ignored) {}
        }
        // counters is left as is, so callers can read the final tallies after reset.
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        state = State.UNINITIALIZED;
        startTimeUs = 0;
        audioTrackAdded = false;
        videoTrackAdded = false;
        hasVideo = false;
    }

    void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    @NonNull
    TrackCounters getCounters() {
        return counters;
    }

    boolean addVideoTrack(final MediaFormat format) throws IllegalArgumentException, IllegalStateException {
        if (hasVideo && state == State.INITIALIZED && !videoTrackAdded && format != null) {
            videoTrack = muxer.addTrack(format);
            videoTrackAdded = true;
        }
        // True when no video is expected or the video track is in: hasVideo false gives true, and
        // hasVideo true with a null format gives false.
        return !(hasVideo && !videoTrackAdded);
    }

    void writeVideoSample(final CodecBuffer buffer, final MediaCodec.BufferInfo bufferInfo) throws IllegalArgumentException, IllegalStateException {
        // Ignored unless started with a video track; empty buffers and codec-config buffers are
        // not samples and are skipped.
        if (hasVideo && state == State.STARTED && videoTrackAdded && buffer != null && buffer.isValid() && bufferInfo != null && bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            muxer.writeSampleData(videoTrack, buffer.buffer, bufferInfo);
            ++counters.videoSamples;
            counters.hasVideoSamples = true;
        }
    }

    boolean addAudioTrack(final MediaFormat format) throws IllegalArgumentException, IllegalStateException {
        if (state == State.INITIALIZED && !audioTrackAdded && format != null) {
            audioTrack = muxer.addTrack(format);
            audioTrackAdded = true;
        }
        return audioTrackAdded;
    }

    void writeAudioSample(final CodecBuffer buffer, final MediaCodec.BufferInfo bufferInfo) throws IllegalArgumentException, IllegalStateException {
        if (state == State.UNINITIALIZED || !audioTrackAdded || buffer == null || !buffer.isValid() || bufferInfo == null || bufferInfo.size <= 0 || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        // the muxer starts once every expected track has been added
        if (state == State.INITIALIZED && audioTrackAdded && (!hasVideo || videoTrackAdded)) {
            muxer.start();
            // The start time comes from the first audio sample, since only audio writes start the
            // muxer.
            startTimeUs = bufferInfo.presentationTimeUs;
            state = State.STARTED;
        }
        if (state == State.STARTED) {
            muxer.writeSampleData(audioTrack, buffer.buffer, bufferInfo);
            ++counters.audioSamples;
        }
    }
}
