/*
 * A single-method interface, so a lambda can serve as a frame step.
 */
package com.selverel.mfemakeupkit.utils;

/**
 * One step of frame processing. It returns the processed image, or null when the frame is dropped.
 */
public interface ImageProcessor
{
    MFEImage process(MFEImage input);
}
