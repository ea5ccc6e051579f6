/*
 * One frame's face-tracking result, tied to the image and frame id it came from, with mutable face
 * points that the tracker fills in.
 */
package com.selverel.mfemakeupkit.data;

import android.graphics.PointF;

import com.selverel.mfemakeupkit.utils.MFEImage;

/**
 * The face found on one frame: the point between the eyes and the distance between them, from
 * which the renderer places every region. eyesDistance stays 0 when no face was found.
 */
public class MFETrackingData
{
    private final MFEImage image;
    private final long frameId;

    public final PointF faceMidPoint = new PointF();
    public float eyesDistance = 0f;

    public MFETrackingData(MFEImage image, long frameId)
    {
        this.image = image;
        this.frameId = frameId;
    }

    public MFEImage getImage()
    {
        return image;
    }

    public long getFrameID()
    {
        return frameId;
    }

    /**
     * Copies only the face points; the image and frame id stay this object's own, so one frame's
     * points can be carried onto another frame's data.
     */
    public void copyFacePointsFrom(MFETrackingData other)
    {
        faceMidPoint.set(other.faceMidPoint);
        eyesDistance = other.eyesDistance;
    }

    public boolean hasFacePoints()
    {
        return eyesDistance > 0f;
    }
}
