/*
 * Mutable record for one CMS look: a fixed id plus UPC, keywords, thumbnail, names, products, a
 * render look, tutorial media and metadata. Collections, look and tutorial start non-null and
 * empty.
 */
package com.selverel.mfemakeupkit.cms;

import android.graphics.Bitmap;

import com.selverel.mfemakeupkit.effects.MFEMakeupLook;
import com.selverel.mfemakeupkit.tutorials.MFEMakeupTutorial;

import java.util.ArrayList;
import java.util.HashMap;

public class MFEMakeupCMSLook
{
    @SuppressWarnings({"WeakerAccess", "unused"})
    public final int lookID;

    public String lookUPC;
    public String keywords;
    public Bitmap thumbnail;
    public HashMap<String, String> lookNames = new HashMap<>();
    public ArrayList<MFEMakeupCMSLookProduct> cmsProducts = new ArrayList<>();

    public MFEMakeupLook look = new MFEMakeupLook();

    public HashMap<String, String> tutorialVideos = new HashMap<>();
    public HashMap<String, String> tutorialImages = new HashMap<>();

    public MFEMakeupTutorial tutorial = new MFEMakeupTutorial();

    @SuppressWarnings("NullableProblems")
    public Object metaInfo;

    public MFEMakeupCMSLook(int lookID)
    {
        this.lookID = lookID;
    }
}
