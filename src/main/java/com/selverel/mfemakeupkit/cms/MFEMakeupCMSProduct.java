/*
 * CMS product with a fixed UPC and category, name maps, image URLs that stay null until set, and
 * two shade lists created empty. The final fields fix only the references; map and list contents
 * can still change.
 */
package com.selverel.mfemakeupkit.cms;

import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.util.ArrayList;
import java.util.HashMap;

public class MFEMakeupCMSProduct
{
    @SuppressWarnings("NullableProblems")
    public final String upc;

    @SuppressWarnings("NullableProblems")
    public final MFEMakeupProductCategory category;

    public Object metaInfo = null;

    public final HashMap<String, String> upcName = new HashMap<>();
    public final HashMap<String, String> productName = new HashMap<>();

    public String thumbnailImageUrl = null;
    public String heroImageUrl = null;
    public String swatchImageUrl = null;

    public final ArrayList<MFEMakeupCMSShade> shades = new ArrayList<>();
    public final ArrayList<MFEMakeupCMSShade> allShades = new ArrayList<>();

    public MFEMakeupCMSProduct(String upc, MFEMakeupProductCategory category)
    {
        this.upc = upc;
        this.category = category;
    }
}
