/*
 * Holds a translatable display name, a look's CMS name, a product category and an untyped preset;
 * isPlacement is true only for the EyeShadow category.
 */
package com.selverel.mfemakeupkit.test;

import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

public class PlacementStyle {
    public TranslatableStrings.Strings displayName;
    public String lookCmsName;
    public MFEMakeupProductCategory category;
    /**
     * Declared as Object, so users must cast it to the type they expect for the category.
     */
    public Object preset;

    public PlacementStyle(TranslatableStrings.Strings displayName, String lookCmsName, MFEMakeupProductCategory category, Object preset) {
        this.displayName = displayName;
        this.lookCmsName = lookCmsName;
        this.category = category;
        this.preset = preset;
    }

    public boolean isPlacement() {
        return this.category == MFEMakeupProductCategory.EyeShadow;
    }
}
