package com.selverel.mfemakeupkit.tutorials;

import android.support.annotation.NonNull;

/** @class MFEMakeupTutorialArrowParameters
 defines an arrow, the reference point of the arrow's source and the reference point of its destination
 */
public class MFEMakeupTutorialArrowParameters
{
    @NonNull public MFEMakeupTutorialReferencePoint startPoint; //< the reference point to draw the arrow's source
    @NonNull public MFEMakeupTutorialReferencePoint endPoint; //< the reference point to draw the arrow's tip
    public String text = null; //< text drawn alongside the arrow

    public MFEMakeupTutorialArrowParameters() {
        // do nothing
    }

    public MFEMakeupTutorialArrowParameters(@NonNull MFEMakeupTutorialReferencePoint startPoint,
                                            @NonNull MFEMakeupTutorialReferencePoint endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    /**
     * Same as the two-argument form plus text, which may be null for no text.
     */
    public MFEMakeupTutorialArrowParameters(@NonNull MFEMakeupTutorialReferencePoint startPoint,
                                            @NonNull MFEMakeupTutorialReferencePoint endPoint, String text) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.text = text;
    }
};
