package com.selverel.mfemakeupkit.tutorials;

import com.google.gson.annotations.SerializedName;
import com.selverel.mfemakeupkit.effects.MFEMakeupLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 @class MFEMakeupTutorialStep defines a tutorial step in terms of a makeup layer and an animation type.

 by default, a step has the animation type `Fade` and no makeup layer.
 */

public class MFEMakeupTutorialStep
{
    /**
     * These serialized names go into the tutorial JSON sent to native code, so changing one
     * changes what native code receives.
     */
    public enum AnimationType {
        @SerializedName("MFEMakeupTutorialAnimationTypeFade") Fade,  //< cross fade between previous effect and current one
        @SerializedName("MFEMakeupTutorialAnimationTypeWipe") Wipe,  //< wipe in the current effect
        @SerializedName("MFEMakeupTutorialAnimationTypeDots") Dots,  //< draw dots, demarcating areas to put makeup
        @SerializedName("MFEMakeupTutorialAnimationTypeArrow") Arrow,  //< draw an arrow, pointing to an area to put makeup
        @SerializedName("MFEMakeupTutorialAnimationTypeOutline") Outline,  //< draw an outline of an area to put makeup to
    };

    // defaults to Undefined
    public MFEMakeupProductCategory category;  //< the category of the step

    // defaults to null
    public MFEMakeupLayer makeupLayer;  //< the makeup layer to draw in the current tutorial step

    // defaults to Fade
    public AnimationType animationType;  //< animation type to draw while entering the current tutorial step

    public ArrayList<MFEMakeupTutorialArrowParameters> arrowParameters;  //< array of `MFEMakeupTutorialArrowParameters` objects

    public HashMap<String, String> tutorialText; //< step text for help screen

    public HashMap<String, String> stepNames; //< name of step

    public HashMap<String, String> stepVideos; //< url of video for step

    public HashMap<String, String> stepImages; //< url of thumbnail for step


    public MFEMakeupTutorialStep() {

        // A step whose category is later set to null still reports Undefined through the
        // controller.
        category = MFEMakeupProductCategory.Undefined;
        makeupLayer = null;
        animationType = AnimationType.Fade;
        // The collections start empty rather than null. A step serialized with only its defaults
        // therefore carries empty lists and maps.
        arrowParameters = new ArrayList<>();
        tutorialText = new HashMap<>();
        stepNames = new HashMap<>();
        stepVideos = new HashMap<>();
        stepImages = new HashMap<>();
    }
};
