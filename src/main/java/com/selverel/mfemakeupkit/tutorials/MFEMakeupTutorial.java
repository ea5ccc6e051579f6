package com.selverel.mfemakeupkit.tutorials;

import java.util.ArrayList;

/** @class MFEMakeupTutorial
 defines a tutorial's steps

 a tutorial is an `ArrayList` of `MFEMakeupTutorialStep`s.
 */

public class MFEMakeupTutorial
{
    public ArrayList<MFEMakeupTutorialStep> steps; //< sequence of steps defining tutorial

    public MFEMakeupTutorial() {
        // Starts empty, but the field is public and may be set to null; start() accepts either.
        steps = new ArrayList<>();
    }
};
