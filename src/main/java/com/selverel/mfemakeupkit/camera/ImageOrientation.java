/*
 * The eight ways a camera frame can be turned and mirrored, each tied to its EXIF orientation
 * number, and which of them swap width and height.
 */
package com.selverel.mfemakeupkit.camera;

/**
 * How a camera image is turned and mirrored to stand upright. The id is the matching EXIF
 * orientation number.
 */
public enum ImageOrientation {
    ROTATE0_NOFLIP(1),
    ROTATE90_NOFLIP(6),
    ROTATE180_NOFLIP(3),
    ROTATE270_NOFLIP(8),
    ROTATE0_FLIP(2),
    ROTATE90_FLIP(5),
    ROTATE180_FLIP(4),
    ROTATE270_FLIP(7);

    /**
     * The enum's declaration order does not follow the EXIF numbers, so use getId rather than
     * ordinal.
     */
    private final int id;

    ImageOrientation(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * A quarter turn either way makes a width x height image height x width.
     */
    public boolean swapsDimensions() {
        return this == ROTATE90_NOFLIP || this == ROTATE270_NOFLIP || this == ROTATE90_FLIP || this == ROTATE270_FLIP;
    }
}
