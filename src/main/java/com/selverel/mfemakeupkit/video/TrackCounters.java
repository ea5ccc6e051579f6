/*
 * Per-track tallies the recorder keeps; stop reads only the audio tally to decide whether a file
 * was written.
 */
package com.selverel.mfemakeupkit.video;

/**
 * Samples written to the muxer; a placeholder video sample counts without setting hasVideoSamples.
 */
final class TrackCounters {
    int audioSamples = 0;
    int videoSamples = 0;
    boolean hasVideoSamples = false;
}
