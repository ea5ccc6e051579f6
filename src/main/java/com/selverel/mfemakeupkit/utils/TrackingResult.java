/*
 * Pairs one frame's tracking data with a map from weakly held listeners to the image each one gets
 * back, so one detection serves several waiting listeners.
 */
package com.selverel.mfemakeupkit.utils;

import com.selverel.mfemakeupkit.data.MFETrackingData;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The face tracker's answer for one frame, with the image that each waiting listener gets back.
 */
public class TrackingResult
{
    public MFETrackingData trackingData;
    public HashMap<WeakReference<?>, MFEImage> imagesByListener;

    public TrackingResult(MFETrackingData trackingData, HashMap<WeakReference<?>, MFEImage> imagesByListener)
    {
        this.trackingData = trackingData;
        this.imagesByListener = imagesByListener;
    }
}
