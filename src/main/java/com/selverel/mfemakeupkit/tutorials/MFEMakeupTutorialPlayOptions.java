package com.selverel.mfemakeupkit.tutorials;

/** @class MFEMakeupTutorialPlayOptions
 defines how an MFEMakeupTutorial should play.
 Includes parameters such as step index and number of times to play the set of tutorial steps.
 */

public class MFEMakeupTutorialPlayOptions
{
    /**
     * Not checked against the tutorial length here. Out-of-range values make
     * getCurrentStepCategory() return Undefined.
     */
    public int step = 0;  //< index of the step in the tutorial
    public int playCount = 1;  //< number of times to play the tutorial
    public float stepAnimationDuration = 2.0f;  //< number of seconds to complete each step in the tutorial
    public float delayBeforeRepeat = 1.0f;  //< delay before the tutorial is repeated, must not be negative
    /**
     * Default 0xffffffff has alpha, red, green and blue all at 0xff.
     */
    public int overlayColor = 0xffffffff;  //< overlay color as an ARGB int
    public float makeupIntensity = 1.0f;  //< makeup intensity multiplier


    /**
     * Every field must be listed here, or getClone() and setPlayOptions() silently drop it.
     */
    public void copyFrom(MFEMakeupTutorialPlayOptions other)
    {
        step = other.step;
        playCount = other.playCount;
        stepAnimationDuration = other.stepAnimationDuration;
        delayBeforeRepeat = other.delayBeforeRepeat;
        overlayColor = other.overlayColor;
        makeupIntensity = other.makeupIntensity;
    }

    public MFEMakeupTutorialPlayOptions getClone()
    {
        MFEMakeupTutorialPlayOptions playOptions = new MFEMakeupTutorialPlayOptions();
        playOptions.copyFrom(this);
        return playOptions;
    }

};
