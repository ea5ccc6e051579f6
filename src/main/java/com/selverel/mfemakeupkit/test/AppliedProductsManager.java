/*
 * Tracks which products are applied, in two maps that each hold the last product plus an on/off
 * flag. Products with no style or a non-placement style are keyed by category. Products with a
 * placement style are keyed by that style. Removing a product flips its flag to false and keeps
 * it, so it can still be looked up. getLook applies the first shade of every entry that is on.
 * setLook turns all entries off, then turns on the look's products in categories enabled in
 * Settings.
 */
package com.selverel.mfemakeupkit.test;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLook;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLookProduct;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSProduct;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSShade;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeLinerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeshadowLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLook;
import com.selverel.mfemakeupkit.effects.MFEMakeupMascaraLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppliedProductsManager {

    /**
     * One entry per category, so a later product of the same category replaces the earlier one;
     * the Boolean tells whether it is on.
     */
    HashMap<MFEMakeupProductCategory, Pair<MFEMakeupCMSProduct, Boolean>> appliedCategoryProducts = new HashMap<>();

    /**
     * One entry per placement style. Products here are stored unstyled and are restyled from their
     * key in getLook.
     */
    HashMap<PlacementStyle, Pair<MFEMakeupCMSProduct, Boolean>> appliedPlacementProducts = new HashMap<>();

    /**
     * A null or non-placement style stores a restyled copy under its category, fixing the preset
     * at add time. A placement style stores the product itself under the style.
     */
    public void addProduct(MFEMakeupCMSProduct product, PlacementStyle placementStyle) {

        if (placementStyle == null || !placementStyle.isPlacement()) {
            product = addPlacementStyleToProduct(product, placementStyle);
            appliedCategoryProducts.put(product.category, new Pair<MFEMakeupCMSProduct, Boolean>(product, true));
        } else {
            appliedPlacementProducts.put(placementStyle, new Pair<MFEMakeupCMSProduct, Boolean>(product, true));
        }

    }

    /**
     * Mirrors addProduct but stores the flag as false. The passed product replaces whatever the
     * slot held, even a different product.
     */
    public void removeProduct(MFEMakeupCMSProduct product, PlacementStyle placementStyle) {

        if (placementStyle == null || !placementStyle.isPlacement()) {
            product = addPlacementStyleToProduct(product, placementStyle);
            appliedCategoryProducts.put(product.category, new Pair<MFEMakeupCMSProduct, Boolean>(product, false));
        } else {
            appliedPlacementProducts.put(placementStyle, new Pair<MFEMakeupCMSProduct, Boolean>(product, false));
        }

    }

    public MFEMakeupLook getLook() {

        MFEMakeupLook look = new MFEMakeupLook();
        look.skinClearingAmount = Settings.SKIN_CLEARING;

        for (Map.Entry<MFEMakeupProductCategory, Pair<MFEMakeupCMSProduct, Boolean>> entry: appliedCategoryProducts.entrySet()) {

            Pair<MFEMakeupCMSProduct, Boolean> applied = entry.getValue();
            if (applied.second) {
                // Only the first shade is applied. Category entries pass true as the second
                // argument, while placement entries below pass false.
                applied.first.shades.get(0).applyToLook(look, true);
            }

        }

        // Runs after the category entries; each product is restyled from its key on every call.
        for (Map.Entry<PlacementStyle, Pair<MFEMakeupCMSProduct, Boolean>> entry: appliedPlacementProducts.entrySet()) {

            PlacementStyle placementStyle = entry.getKey();
            Pair<MFEMakeupCMSProduct, Boolean> applied = entry.getValue();
            if (applied.second) {
                MFEMakeupCMSProduct cmsProduct = addPlacementStyleToProduct(applied.first, placementStyle);
                cmsProduct.shades.get(0).applyToLook(look, false);
            }

        }

        return look;

    }

    /**
     * Returns the stored product whether it is on or off. Returns null when nothing has been
     * stored for the category since the last reset.
     */
    @Nullable
    public MFEMakeupCMSProduct getLastAppliedProduct(MFEMakeupProductCategory category) {
        Pair<MFEMakeupCMSProduct, Boolean> pair =  appliedCategoryProducts.get(category);
        if (pair != null) {
            return pair.first;
        } else {
            return null;
        }
    }

    @Nullable
    public MFEMakeupCMSProduct getLastAppliedProduct(PlacementStyle style) {
        Pair<MFEMakeupCMSProduct, Boolean> pair =  appliedPlacementProducts.get(style);
        if (pair != null) {
            return pair.first;
        } else {
            return null;
        }
    }

    public void setLook(MFEMakeupCMSLook look, HashMap<MFEMakeupCMSLookProduct, MFEMakeupCMSProduct> byLookProduct ) {

        // Reset products to off
        for (Map.Entry<MFEMakeupProductCategory, Pair<MFEMakeupCMSProduct, Boolean>> entry: appliedCategoryProducts.entrySet()) {
            Pair<MFEMakeupCMSProduct,Boolean> originalData = entry.getValue();
            // The key comes from the product's category, which equals its map key because entries
            // are always stored under product.category. Replacing a value for an existing key is
            // not a structural change, so the ongoing iteration is not disturbed.
            appliedCategoryProducts.put(originalData.first.category, new Pair<MFEMakeupCMSProduct, Boolean>(originalData.first, false));
        }

        for (Map.Entry<PlacementStyle, Pair<MFEMakeupCMSProduct, Boolean>> entry: appliedPlacementProducts.entrySet()) {
            PlacementStyle key = entry.getKey();
            Pair<MFEMakeupCMSProduct, Boolean> originalData = entry.getValue();
            appliedPlacementProducts.put(key, new Pair<MFEMakeupCMSProduct, Boolean>(originalData.first, false));
        }

        // Enable desired products
        for (MFEMakeupCMSLookProduct lookProduct: look.cmsProducts) {

            // Categories missing from AvailableCategories, or mapped to false, are skipped, and
            // their entries stay off.
            Boolean isCategoryEnabled = Settings.AvailableCategories.get(lookProduct.category);

            if (isCategoryEnabled != null && isCategoryEnabled) {

                MFEMakeupCMSProduct product = byLookProduct.get(lookProduct);
                PlacementStyle placementStyle = getLookProductPlacementStyle(lookProduct);

                // Same split as addProduct. A look product with no matching style gets null and
                // takes the category path unchanged.
                if (placementStyle != null && placementStyle.isPlacement()) {
                    appliedPlacementProducts.put(placementStyle, new Pair<MFEMakeupCMSProduct, Boolean>(product, true));
                } else {
                    product = addPlacementStyleToProduct(product, placementStyle);
                    appliedCategoryProducts.put(product.category, new Pair<MFEMakeupCMSProduct, Boolean>(product, true));
                }

            }



        }

    }

    /**
     * Category entries come first, then placement entries; order within each follows HashMap
     * iteration and is unspecified. Category products are the restyled copies, while placement
     * products are the unstyled originals.
     */
    public ArrayList<MFEMakeupCMSProduct> getAllAppliedProducts() {

        ArrayList<MFEMakeupCMSProduct> applied = new ArrayList<>();

        for (Pair<MFEMakeupCMSProduct,Boolean> pair: appliedCategoryProducts.values()) {
            if (pair.second) {
                applied.add(pair.first);
            }
        }

        for (Pair<MFEMakeupCMSProduct,Boolean> pair: appliedPlacementProducts.values()) {
            if (pair.second) {
                applied.add(pair.first);
            }
        }

        return applied;

    }

    /**
     * Discards off entries as well, so getLastAppliedProduct returns null afterwards.
     */
    public void reset() {
        appliedCategoryProducts = new HashMap<>();
        appliedPlacementProducts = new HashMap<>();
    }

    /**
     * Scans PlacementsStyles in order and returns the first hit. A hit is either a style whose
     * lookCmsName equals the placement and whose category matches, or, for any eyeshadow product
     * with a placement, the first style named "lid" of any category. A "lid" style earlier in the
     * list therefore wins over a later exact match. No placement gives null.
     */
    private PlacementStyle getLookProductPlacementStyle(MFEMakeupCMSLookProduct lookProduct) {

        for (PlacementStyle style: Settings.PlacementsStyles) {

            if (lookProduct.placement != null && lookProduct.placement.equals(style.lookCmsName) && lookProduct.category == style.category) {
                return style;
            }

            if (lookProduct.placement != null && lookProduct.category == MFEMakeupProductCategory.EyeShadow && style.lookCmsName.equals("lid")) {
                return style;
            }

        }

        return null;

    }

    /**
     * Returns the input unchanged when either argument is null. Otherwise it builds a new product
     * with the same upc, category, meta info, thumbnail and name entries. The copy gets a single
     * shade taken from the original's first shade, so any other shades are dropped.
     */
    private MFEMakeupCMSProduct addPlacementStyleToProduct(MFEMakeupCMSProduct product, PlacementStyle style) {

        if (product == null || style == null) {
            return product;
        }

        MFEMakeupCMSProduct cmsProduct = new MFEMakeupCMSProduct(product.upc, product.category);
        cmsProduct.metaInfo = product.metaInfo;
        cmsProduct.thumbnailImageUrl = product.thumbnailImageUrl;
        for (String key: product.productName.keySet()) {
            cmsProduct.productName.put(key, product.productName.get(key));
        }
        for (String key: product.upcName.keySet()) {
            cmsProduct.upcName.put(key, product.upcName.get(key));
        }

        // The mask layer reference is shared with the original until the switch below replaces it.
        // Categories other than these three keep that shared layer.
        MFEMakeupCMSShade cmsShade = new MFEMakeupCMSShade(cmsProduct);
        cmsShade.isEnabled = product.shades.get(0).isEnabled;
        cmsShade.maskLayer = product.shades.get(0).maskLayer;
        cmsProduct.shades.add(cmsShade);

        switch (style.category) {
            case EyeShadow:
                // The preset cast assumes it matches the style's category; a mismatch throws
                // ClassCastException. The new layer reuses the old layer's product.
                cmsProduct.shades.get(0).maskLayer = new MFEMakeupEyeshadowLayer((MFEMakeupEyeshadowLayer.Presets)style.preset, cmsProduct.shades.get(0).maskLayer.product);
                break;
            case EyeLiner:
                cmsProduct.shades.get(0).maskLayer = new MFEMakeupEyeLinerLayer((MFEMakeupEyeLinerLayer.Presets)style.preset, cmsProduct.shades.get(0).maskLayer.product);
                break;
            case Mascara:
                cmsProduct.shades.get(0).maskLayer = new MFEMakeupMascaraLayer((MFEMakeupMascaraLayer.Presets)style.preset, cmsProduct.shades.get(0).maskLayer.product);
                break;
        }

        return cmsProduct;

    }

}
