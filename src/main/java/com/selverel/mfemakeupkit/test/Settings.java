/*
 * Holds app-wide settings as static fields with no instance state, so every caller reads and
 * writes the same values. setupAvailableCategories fills AvailableCategories, and
 * setupPlacementsStyles rebuilds PlacementsStyles, which the placement-style scrollbar filters by
 * category. The list is sorted by translated display text, so setupPlacementsStyles has to run
 * after the translation values are loaded and again if they change.
 */
package com.selverel.mfemakeupkit.test;

import com.selverel.mfemakeupkit.effects.MFEMakeupEyeLinerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeshadowLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupMascaraLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Settings {
    public static String SETTINGS_CMS_URL = "";
    public static String BRAND_ASSET_NAME = "";
    public static boolean DARK_MODE_ENABLED;
    
    public static float SKIN_CLEARING = 0.3f;
    /**
     * Replaced with a new list on every setupPlacementsStyles call, so any code that holds the old
     * reference keeps the old entries.
     */
    public static ArrayList<PlacementStyle> PlacementsStyles = new ArrayList<>();
    /**
     * Maps a category to whether it is enabled; a HashMap, so a repeated put for the same category
     * overwrites instead of adding a duplicate.
     */
    public static Map<MFEMakeupProductCategory, Boolean> AvailableCategories = new HashMap<>();

    public static String CURRENT_LANGUAGE = "";

    public static boolean ENABLE_LOOKS = true;

    /**
     * Marks each of the seven listed categories as available (true); calling it again just
     * rewrites the same seven entries.
     */
    public static void setupAvailableCategories() {
        setupSingleAvailableCategory(MFEMakeupProductCategory.Lip, "lipstick_enabled");
        setupSingleAvailableCategory(MFEMakeupProductCategory.EyeShadow, "eyeshadow_enabled");
        setupSingleAvailableCategory(MFEMakeupProductCategory.EyeLiner, "eyeliner_enabled");
        setupSingleAvailableCategory(MFEMakeupProductCategory.Mascara, "mascara_enabled");
        setupSingleAvailableCategory(MFEMakeupProductCategory.Blush, "blush_enabled");
        setupSingleAvailableCategory(MFEMakeupProductCategory.Foundation, "foundation_enabled");
        setupSingleAvailableCategory(MFEMakeupProductCategory.Brow, "brow_enabled");
    }

    public static void setupPlacementsStyles() {
        // A fresh list is made first so a repeated call does not append a second copy of every
        // style.
        PlacementsStyles = new ArrayList<>();

        setupSinglePlacementStyle(TranslatableStrings.Strings.EyeshadowLid, "default", "eyeshadow_lid_enabled", MFEMakeupProductCategory.EyeShadow, MFEMakeupEyeshadowLayer.Presets.Lid);
        
        setupSinglePlacementStyle(TranslatableStrings.Strings.EyelinerNatural, "natural_top", "eyeliner_natural_enabled", MFEMakeupProductCategory.EyeLiner, MFEMakeupEyeLinerLayer.Presets.Natural);
        setupSinglePlacementStyle(TranslatableStrings.Strings.EyelinerNaturalFull, "natural_both", "eyeliner_natural_full_enabled", MFEMakeupProductCategory.EyeLiner, MFEMakeupEyeLinerLayer.Presets.NaturalFull);
        setupSinglePlacementStyle(TranslatableStrings.Strings.EyelinerSmoky, "smoky_top", "eyeliner_smoky_enabled", MFEMakeupProductCategory.EyeLiner, MFEMakeupEyeLinerLayer.Presets.Smoky);
        setupSinglePlacementStyle(TranslatableStrings.Strings.EyelinerSmokyFull, "smoky_both", "eyeliner_smoky_full_enabled", MFEMakeupProductCategory.EyeLiner, MFEMakeupEyeLinerLayer.Presets.SmokyFull);
        setupSinglePlacementStyle(TranslatableStrings.Strings.EyelinerWinged, "winged_top", "eyeliner_winged_enabled", MFEMakeupProductCategory.EyeLiner, MFEMakeupEyeLinerLayer.Presets.Winged);
        setupSinglePlacementStyle(TranslatableStrings.Strings.EyelinerWingedFull, "winged_both", "eyeliner_winged_full_enabled", MFEMakeupProductCategory.EyeLiner, MFEMakeupEyeLinerLayer.Presets.WingedFull);

        setupSinglePlacementStyle(TranslatableStrings.Strings.MascaraNatural, "natural", "mascara_natural_enabled", MFEMakeupProductCategory.Mascara, MFEMakeupMascaraLayer.Presets.Natural);
        setupSinglePlacementStyle(TranslatableStrings.Strings.MascaraLength, "length", "mascara_length_enabled", MFEMakeupProductCategory.Mascara, MFEMakeupMascaraLayer.Presets.Length);
        setupSinglePlacementStyle(TranslatableStrings.Strings.MascaraVolumeLength, "volumelength", "mascara_volume_length_enabled", MFEMakeupProductCategory.Mascara, MFEMakeupMascaraLayer.Presets.VolumeLength);
        setupSinglePlacementStyle(TranslatableStrings.Strings.MascaraDoll, "doll", "mascara_doll_enabled", MFEMakeupProductCategory.Mascara, MFEMakeupMascaraLayer.Presets.Doll);
        setupSinglePlacementStyle(TranslatableStrings.Strings.MascaraLower, "lower", "mascara_lower_enabled", MFEMakeupProductCategory.Mascara, MFEMakeupMascaraLayer.Presets.Lower);

        // Sorts case-insensitively by the current translated text, so within each category the
        // scrollbar shows styles alphabetically in the active language. For example, "natural"
        // sorts before "Smoky" although lowercase letters come after uppercase ones in plain
        // ordering.
        Collections.sort(PlacementsStyles, new Comparator<PlacementStyle>() {
            @Override
            public int compare(PlacementStyle placementStyle, PlacementStyle placementStyle2) {
                return placementStyle.displayName.value.compareToIgnoreCase(placementStyle2.displayName.value);
            }
        });
    }

    /**
     * Appends one style built from the display string, the name looks use for the placement, the
     * category and the effect preset; callers must have reset PlacementsStyles first or entries
     * accumulate.
     */
    private static void setupSinglePlacementStyle(TranslatableStrings.Strings displayName, String lookCmsName, String cmsSettingName, MFEMakeupProductCategory category, Object preset) {
        PlacementsStyles.add(new PlacementStyle(displayName, lookCmsName, category, preset));
    }

    /**
     * Records the category as available with the value true.
     */
    private static void setupSingleAvailableCategory(MFEMakeupProductCategory category, String cmsSettingName) {
        AvailableCategories.put(category, true);
    }
}
