package com.selverel.mfemakeupkit.tutorials;

import android.support.annotation.NonNull;

public class MFEMakeupTutorialReferencePoint
{
    @NonNull public MFEMakeupTutorialAnchor anchor; //< the anchor in the face model
    public float offsetUp; //< offset from the anchor in the up direction
    public float offsetRight; //< offset from the anchor in the right direction

    /**
     * The anchor is required. Zero offsets place the point on the anchor.
     */
    public MFEMakeupTutorialReferencePoint(@NonNull MFEMakeupTutorialAnchor anchor, float offsetUp, float offsetRight) {
        this.anchor = anchor;
        this.offsetUp = offsetUp;
        this.offsetRight = offsetRight;
    }
};
