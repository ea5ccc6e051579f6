/*
 * Holds the app's translatable interface strings as one enum, grouped by screen: search page,
 * looks/products page, remove dialog, makeup categories, and eyeshadow, eyeliner and mascara
 * subcategories. Each constant pairs a default English text with a key name ending in _trans.
 * Utils reads the text of the category constants to label makeup categories.
 */
package com.selverel.mfemakeupkit.test;

/*
ALL THE STRINGS THAT CAN BE TRANSLATED:
 */
public class TranslatableStrings {
    /**
     * Constant names, not texts, tell entries apart. NATURAL is the text of both EyelinerNatural
     * and MascaraNatural, while every key is distinct.
     */
    public static enum Strings {
        // SEARCH PAGE
        SearchResultCount("<number> RESULTS", "result_trans"),
        SearchNoResults("NO RESULTS FOUND FOR <string>", "no_result_trans"),
        SearchTryAnother("Try a different search term or category", "diff_search_trans"),

        // LOOKS/PRODUCTS PAGE
        AllProducts("ALL PRODUCTS", "all_product_trans"),
        NoProductsApplied("NO PRODUCTS APPLIED", "no_products_trans"),
        TryApplyingALookOrSwatch("TRY APPLYING A LOOK OR SWATCH", "try_look_trans"),
        YourLook("YOUR LOOK", "your_look_trans"),
        YouAreTryingOn("YOU ARE TRYING ON", "your_trying_trans"),
        NumProductsApplied("<number> PRODUCTS APPLIED", "num_products_trans"),
        SearchForProducts("SEARCH FOR COLORS OR PRODUCTS", "search_color_product_trans"),

        // REMOVE DIALOG
        Remove("REMOVE", "remove_trans"),
        AreYouSure("Are you sure you want to remove all products?", "you_sure_trans"),
        Yes("YES", "yes_trans"),
        No("NO", "no_trans"),

        // MAKEUP CATEGORIES
        MakeupCategoryLip("LIPSTICK", "lipstick_trans"),
        MakeupCategoryEyeshadow("EYESHADOW", "eyeshadow_trans"),
        MakeupCategoryLipliner("LIPLINER", "lipliner_trans"),
        MakeupCategoryBrow("BROW", "brow_trans"),
        MakeupCategoryEyeliner("EYELINER", "eyeliner_trans"),
        MakeupCategoryMascara("MASCARA", "mascara_trans"),
        MakeupCategoryFoundation("FOUNDATION", "foundation_trans"),
        MakeupCategoryHighlighter("HIGHLIGHTER", "highlighter_trans"),
        MakeupCategoryContour("CONTOUR", "contour_trans"),
        MakeupCategoryBlush("BLUSH", "blush_trans"),
        MakeupCategoryLooks("LOOKS", "looks_trans"),

        //EYESHADOW SUBCATEGORIES
        EyeshadowLid("LID", "eyeshadow_lid_trans"),
        EyeshadowCrease("CREASE", "eyeshadow_crease_trans"),
        EyeshadowBrowHighlight("BROW HIGHLIGHTER", "eyeshadow_brow_highlight_trans"),
        EyeshadowInner("INNER", "eyeshadow_inner_trans"),

        //EYELINER SUBCATEGORIES
        EyelinerNatural("NATURAL", "eyeliner_natural_trans"),
        EyelinerNaturalFull("NATURAL FULL", "eyeliner_natural_full_trans"),
        EyelinerCateye("CATEYE", "eyeliner_cateye_trans"),
        EyelinerCateyeFull("CATEYE FULL", "eyeliner_cateye_full_trans"),
        EyelinerPuppy("PUPPY", "eyeliner_puppy_trans"),
        EyelinerPuppyFull("PUPPY FULL", "eyeliner_puppy_full_trans"),
        EyelinerSmoky("SMOKY", "eyeliner_smoky_trans"),
        EyelinerSmokyFull("SMOKY FULL", "eyeliner_smoky_full_trans"),
        EyelinerWinged("WINGED", "eyeliner_winged_trans"),
        EyelinerWingedFull("WINGED FULL", "eyeliner_winged_full_trans"),

        //MASCARA SUBCATEGORIES
        MascaraNatural("NATURAL", "mascara_natural_trans"),
        MascaraLength("LENGTH", "mascara_length_trans"),
        MascaraNaturalLength("NATURAL LENGTH", "mascara_natural_length_trans"),
        MascaraVolumeLength("VOLUME LENGTH", "mascara_volume_length_trans"),
        MascaraDoll("DOLL", "mascara_doll_trans"),
        MascaraLower("LOWER", "mascara_lower_trans");

        /**
         * Neither field is final, and both are package-private, so code in this package can
         * overwrite a text at run time. Utils reads value on each call, so it shows whatever text
         * is current.
         */
        String value, jsonField;
        /**
         * Enum constructors run once per constant when the class loads, in declaration order.
         */
        Strings(String val, String jsonField) {
            this.value = val;
            this.jsonField = jsonField;
        }
    }
}
