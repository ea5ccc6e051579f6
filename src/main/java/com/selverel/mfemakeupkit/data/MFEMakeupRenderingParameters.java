/*
 * An immutable rendering option set, with its single flag fixed at construction.
 */
package com.selverel.mfemakeupkit.data;

/**
 * drawFacePoints marks the tracked face points on the processed output, to check the tracking.
 */
public class MFEMakeupRenderingParameters
{
    public final boolean drawFacePoints;

    public MFEMakeupRenderingParameters(boolean drawFacePoints)
    {
        this.drawFacePoints = drawFacePoints;
    }
}
