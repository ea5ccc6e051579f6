/*
 * References one product in a look by a fixed UPC, with its category, shade index and placement,
 * which starts null.
 */
package com.selverel.mfemakeupkit.cms;

import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

public class MFEMakeupCMSLookProduct
{
    public final String upc;
    public MFEMakeupProductCategory category;
    public int shadeIndex;
    public String placement = null;

    public MFEMakeupCMSLookProduct(String upc)
    {
        this.upc = upc;
    }
}
