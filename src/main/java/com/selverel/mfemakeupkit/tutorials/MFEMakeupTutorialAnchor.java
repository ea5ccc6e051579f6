/*
 * Names the fixed points of the face model that tutorial reference points are measured from. An
 * MFEMakeupTutorialReferencePoint pairs one anchor with up and right offsets, and arrow parameters
 * hold a start point and an end point. When the controller serializes a tutorial with Gson for
 * native code, each anchor is written as its SerializedName string rather than its Java name.
 */
package com.selverel.mfemakeupkit.tutorials;

import com.google.gson.annotations.SerializedName;

/** @enum MFEMakeupTutorialAnchor defines points in the face model that
 tutorial dots and arrows use as their reference point.

 */
public enum MFEMakeupTutorialAnchor
{
    /**
     * Renaming a Java constant leaves the JSON unchanged. Editing a serialized string changes what
     * native code receives, so those strings must stay in step with the native side.
     */
    @SerializedName("MFEMakeupTutorialAnchorLeftEyeCenter") LeftEyeCenter,
    @SerializedName("MFEMakeupTutorialAnchorRightEyeCenter") RightEyeCenter,
    @SerializedName("MFEMakeupTutorialAnchorNoseCenter") NoseCenter,
    @SerializedName("MFEMakeupTutorialAnchorMouthCenter") MouthCenter,
    @SerializedName("MFEMakeupTutorialAnchorMouthLeft") MouthLeft,
    @SerializedName("MFEMakeupTutorialAnchorMouthRight") MouthRight,
    @SerializedName("MFEMakeupTutorialAnchorMouthTop") MouthTop,
    @SerializedName("MFEMakeupTutorialAnchorMouthBottom") MouthBottom,
    /**
     * Each brow has three numbered points, 0 to 2, and each eye has four, 0 to 3.
     */
    @SerializedName("MFEMakeupTutorialAnchorLeftBrow0") LeftBrow0,
    @SerializedName("MFEMakeupTutorialAnchorLeftBrow1") LeftBrow1,
    @SerializedName("MFEMakeupTutorialAnchorLeftBrow2") LeftBrow2,
    @SerializedName("MFEMakeupTutorialAnchorRightBrow0") RightBrow0,
    @SerializedName("MFEMakeupTutorialAnchorRightBrow1") RightBrow1,
    @SerializedName("MFEMakeupTutorialAnchorRightBrow2") RightBrow2,
    @SerializedName("MFEMakeupTutorialAnchorLeftEye0") LeftEye0,
    @SerializedName("MFEMakeupTutorialAnchorLeftEye1") LeftEye1,
    @SerializedName("MFEMakeupTutorialAnchorLeftEye2") LeftEye2,
    @SerializedName("MFEMakeupTutorialAnchorLeftEye3") LeftEye3,
    @SerializedName("MFEMakeupTutorialAnchorRightEye0") RightEye0,
    @SerializedName("MFEMakeupTutorialAnchorRightEye1") RightEye1,
    @SerializedName("MFEMakeupTutorialAnchorRightEye2") RightEye2,
    @SerializedName("MFEMakeupTutorialAnchorRightEye3") RightEye3,

    @SerializedName("MFEMakeupTutorialAnchorInBetweenBrows") InBetweenBrows,
    @SerializedName("MFEMakeupTutorialAnchorLeftUpperOuterCheek") LeftUpperOuterCheek,
    @SerializedName("MFEMakeupTutorialAnchorRightUpperOuterCheek") RightUpperOuterCheek,

    @SerializedName("MFEMakeupTutorialAnchorChin") Chin,
    @SerializedName("MFEMakeupTutorialAnchorForeheadTopLeft") ForeheadTopLeft,
    @SerializedName("MFEMakeupTutorialAnchorForeheadTopMiddle") ForeheadTopMiddle,
    @SerializedName("MFEMakeupTutorialAnchorForeheadTopRight") ForeheadTopRight,
}
