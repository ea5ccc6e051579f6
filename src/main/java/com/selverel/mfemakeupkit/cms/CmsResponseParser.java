/*
 * Turns a CMS JSON response into a CmsData holding every product with its localized names, image
 * URLs and shades, each shade carrying a makeup layer built from its color and finish values.
 * parseCmsData checks status, version and timestamp, then walks the products object by category
 * key and then by UPC key, filling both the flat product list and the per-category map. For
 * categories whose layers use a mask, resolveMaskPath joins the info block's mask_location with
 * the shade's mask_image and asks CmsCache for a cached file path while holding
 * MFEMakeupCMSCache.LOCK. Any JSONException is rethrown as a DataFormat MFEMakeupCMSException.
 */
package com.selverel.mfemakeupkit.cms;

import android.graphics.Color;
import android.text.TextUtils;

import com.selverel.mfemakeupkit.effects.MFEMakeupBlushLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupConcealerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeLinerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeshadowLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupMascaraLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupProduct;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CmsResponseParser class parses cms data from a string in json format.
 */
class CmsResponseParser {
    /** holds the parsed CMS data. */
    static class CmsData {
        /**
         * Products in the order they are parsed; each one is the same object that
         * productsByCategory holds under its UPC.
         */
        final ArrayList<MFEMakeupCMSProduct> products = new ArrayList<>();

        /**
         * Maps UPC to product within each category; a repeated UPC in one category replaces the
         * earlier map entry, while both stay in the products list.
         */
        final EnumMap<MFEMakeupProductCategory, HashMap<String, MFEMakeupCMSProduct>> productsByCategory
                = new EnumMap<>(MFEMakeupProductCategory.class);

        // data timestamp
        long timestamp = 0;

        /**
         * Filling a map for every enum constant up front lets parseCmsData call get(category) and
         * put into the result without a null check.
         */
        CmsData() {
            // initialize HashMaps for every known product category
            for (MFEMakeupProductCategory category : MFEMakeupProductCategory.values()) {
                productsByCategory.put(category, new HashMap<String, MFEMakeupCMSProduct>());
            }
        }
    }

    /**
     * parseCmsData will parse cms data from the provided data.
     *
     * @param data json string returned by a CMS query
     * @param cacheDir the cache directory to store mask images in
     * @param expectedCmsVersion expected data version
     *
     * @return parsed CMS data, or null if the data reports no update
     */
    static CmsData parseCmsData(String data, File cacheDir,
                                String expectedCmsVersion) throws MFEMakeupCMSException {
        // Built before any check, so it is thrown away when the input is rejected or reports no
        // update.
        CmsData parsedData = new CmsData();

        // Null or empty input is reported as CacheOpen, not as DataFormat.
        if (TextUtils.isEmpty(data)) {
            throw CmsUtils.buildException(CmsErrorCode.CacheOpen);
        }

        try {
            JSONObject jsonData = new JSONObject(data);

            // "status" is required: if it is missing, getString throws and the parse fails with
            // DataFormat. A "no_update" status returns null before the version is checked.
            if (TextUtils.equals(jsonData.getString("status"), "no_update")) {
                return null;
            }

            String cmsVersion = jsonData.getString("cmsVersion");
            // getString never yields null here, so a null expectedCmsVersion always counts as a
            // mismatch.
            if (!TextUtils.equals(cmsVersion, expectedCmsVersion)) {
                throw CmsUtils.buildException(CmsErrorCode.CachedCMSVersionMismatch);
            }

            JSONObject cmsData = jsonData.getJSONObject("data");
            if (cmsData == null) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DataFormat,
                        new Throwable("data object null"));
            }

            // A missing or non-numeric timestamp fails through JSONException; zero is accepted and
            // only negative values are rejected.
            parsedData.timestamp = cmsData.getLong("timestamp");
            if (parsedData.timestamp < 0) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DataFormat,
                        new Throwable("unexpected timestamp of " + parsedData.timestamp));
            }

            JSONObject info = cmsData.getJSONObject("info");
            // mask_location is required even when no product in the data uses a mask.
            String maskLocation = info.getString("mask_location");

            JSONObject products = cmsData.getJSONObject("products");

            if (products != null) {
                Iterator<String> categories = products.keys();
                while (categories.hasNext()) {
                    String categoryKey = categories.next();
                    // The parsed category drives both the map lookup below and the layer type
                    // chosen in the switch further down.
                    MFEMakeupProductCategory category = CmsUtils.parseCategory(categoryKey);
                    JSONObject categoryJSONObject = products.getJSONObject(categoryKey);

                    Iterator<String> upcKeys = categoryJSONObject.keys();
                    while (upcKeys.hasNext()) {
                        String upcKey = upcKeys.next();

                        // The product is registered in both collections before its fields are
                        // read, so later assignments go into the shared object.
                        MFEMakeupCMSProduct makeupCMSProduct = new MFEMakeupCMSProduct(
                                upcKey, category);
                        parsedData.products.add(makeupCMSProduct);
                        parsedData.productsByCategory.get(category).put(
                                makeupCMSProduct.upc, makeupCMSProduct);

                        JSONObject upcJSONObject = categoryJSONObject.getJSONObject(upcKey);

                        // parse locale strings for upc name
                        JSONObject locName = upcJSONObject.optJSONObject("upcName");
                        // upcName is optional; keys that are empty strings are skipped, and each
                        // value is read with an empty-string default.
                        if (locName != null) {
                            Iterator<String> localeCodes = locName.keys();
                            while (localeCodes.hasNext()) {
                                String localeCode = localeCodes.next();
                                if (TextUtils.isEmpty(localeCode)) {
                                    continue;
                                }

                                String localizedName = CmsUtils.getStringOrDefault(locName,
                                        localeCode, "");
                                makeupCMSProduct.upcName.put(localeCode, localizedName);
                            }
                        }

                        // parse locale strings for product name
                        locName = upcJSONObject.optJSONObject("productName");
                        if (locName != null) {
                            Iterator<String> localeCodes = locName.keys();
                            while (localeCodes.hasNext()) {
                                String localeCode = localeCodes.next();
                                if (TextUtils.isEmpty(localeCode)) {
                                    continue;
                                }

                                String localizedName = CmsUtils.getStringOrDefault(locName,
                                        localeCode, "");
                                makeupCMSProduct.productName.put(localeCode, localizedName);
                            }
                        }

                        // The three image URLs are read through CmsUtils.getString, so what a
                        // missing key gives depends on that helper.
                        makeupCMSProduct.thumbnailImageUrl = CmsUtils.getString(upcJSONObject,
                                "thumbnailImageUrl");

                        makeupCMSProduct.heroImageUrl = CmsUtils.getString(upcJSONObject,
                                "heroImageUrl");

                        makeupCMSProduct.swatchImageUrl = CmsUtils.getString(upcJSONObject,
                                "swatchImageUrl");

                        // shadeArray is required; one product without it fails the whole parse.
                        JSONArray shadeArray = upcJSONObject.getJSONArray("shadeArray");
                        for (int i = 0; i < shadeArray.length(); i++) {
                            JSONObject shadeObject = shadeArray.getJSONObject(i);

                            // allShades receives every shade, enabled or not; only enabled ones
                            // also go into shades.
                            MFEMakeupCMSShade makeupCMSShade = new MFEMakeupCMSShade(
                                    makeupCMSProduct);
                            makeupCMSProduct.allShades.add(makeupCMSShade);

                            // A missing isEnabled counts as 1; any other number, such as 0 or 2,
                            // disables the shade.
                            makeupCMSShade.isEnabled = shadeObject.optInt("isEnabled", 1) == 1;
                            if (makeupCMSShade.isEnabled) {
                                makeupCMSProduct.shades.add(makeupCMSShade);
                            }

                            // parse locale strings
                            locName = shadeObject.optJSONObject("shadeName");
                            if (locName != null) {
                                Iterator<String> localeCodes = locName.keys();
                                while (localeCodes.hasNext()) {
                                    String localeCode = localeCodes.next();
                                    if (TextUtils.isEmpty(localeCode)) {
                                        continue;
                                    }

                                    String localizedName = CmsUtils.getStringOrDefault(locName,
                                            localeCode, "");
                                    makeupCMSShade.shadeName.put(localeCode, localizedName);
                                }
                            }

                            // each shade is contained in a single layer
                            MFEMakeupProduct layerSetting = new MFEMakeupProduct();
                            // The three channels are required and alpha is fixed at 255; opacity
                            // is carried separately in amount, where color_a 0.456 becomes
                            // Math.round(45.6) = 46.
                            layerSetting.color = Color.argb(255,
                                    shadeObject.getInt("color_r"),
                                    shadeObject.getInt("color_g"),
                                    shadeObject.getInt("color_b"));

                            // [0.0 1.0] => [0 100]
                            layerSetting.amount = Math.round((float)shadeObject.optDouble(
                                    "color_a", 1.0) * 100);

                            // [0.0 1.0] => [0 100]
                            layerSetting.gloss = Math.round((float)shadeObject.optDouble(
                                    "gamma", 0.0) * 100);


                            // Sparkle channels default to 0xff each, so a shade without them gets
                            // a white glitter color.
                            int sparkleR = shadeObject.optInt("sparkle_r", 0xff);
                            int sparkleG = shadeObject.optInt("sparkle_g", 0xff);
                            int sparkleB = shadeObject.optInt("sparkle_b", 0xff);

                            // [0.0 1.0] => [0 100]
                            layerSetting.glitter = Math.round((float)shadeObject.optDouble(
                                    "sparkleIntensity", 0.0) * 100);

                            // keep full alpha
                            layerSetting.glitterColor = Color.argb(255, sparkleR, sparkleG,
                                    sparkleB);

                            // The fields below use an (int) cast, which truncates instead of
                            // rounding: glossDetail 0.29 gives 0.29 * 100 = 28.999999999999996,
                            // stored as 28, while the rounded fields above would give 29.
                            layerSetting.enableDynamicColor = shadeObject.optBoolean("enableDynamicColor", true);

                            // [0.0 1.0] => [0 100]
                            layerSetting.glossDetail = (int)(shadeObject.optDouble("glossDetail", 0.0) * 100);

                            // [0.0 1.0] => [0 100]
                            layerSetting.envMappingIntensity = (int)(shadeObject.optDouble("wetness", 0.0) * 100);

                            // Only eyeliner shades set glitterSize; every other category keeps
                            // whatever value MFEMakeupProduct starts with.
                            if (category == MFEMakeupProductCategory.EyeLiner) {
                                layerSetting.glitterSize = 1;
                            }

                            // [0.0 1.0] => [0 100]
                            layerSetting.skinGlow = (int)(shadeObject.optDouble("foundationGlow", 0.0) * 100);

                            // [0.0 1.0] => [0 100]
                            layerSetting.skinClearing = (int)(shadeObject.optDouble("foundationSmoothing", 0.0) * 100);

                            // [0.0 1.0] => [0 100] and invert
                            layerSetting.contrastBoost = -(int)(shadeObject.optDouble("foundationMatteness", 0.0) * 100);

                            // A category not listed in any case leaves the shade's maskLayer
                            // unassigned.
                            switch (category) {
                                case Lip:
                                case LipLiner:
                                case Foundation:
                                case Brow:
                                    // no mask required
                                    makeupCMSShade.maskLayer = new MFEMakeupLayer(layerSetting);
                                    break;
                                case EyeShadow: {
                                    // resolveMaskPath may return null; the eyeshadow layer then
                                    // keeps the mask that comes with the Lid preset.
                                    String maskPath = resolveMaskPath(shadeObject,
                                            maskLocation, cacheDir);
                                    MFEMakeupEyeshadowLayer eyeshadowLayer = new
                                            MFEMakeupEyeshadowLayer(
                                            MFEMakeupEyeshadowLayer.Presets.Lid, layerSetting);

                                    // A cached mask replaces the preset's mask, and the path is
                                    // flagged as not relative because it comes from the cache
                                    // lookup.
                                    if (!TextUtils.isEmpty(maskPath)) {
                                        eyeshadowLayer.maskPath = maskPath;
                                        eyeshadowLayer.isMaskPathRelative = false;
                                    }

                                    makeupCMSShade.maskLayer = eyeshadowLayer;
                                }
                                break;
                                case Contour:
                                case Blush:
                                case Highlight: {
                                    String maskPath = resolveMaskPath(shadeObject,
                                            maskLocation, cacheDir);

                                    // Blush is the fallback preset; Highlight and Contour replace
                                    // it, so the three categories share one layer class with
                                    // different presets.
                                    MFEMakeupBlushLayer.Presets preset = MFEMakeupBlushLayer.Presets
                                            .Blush;
                                    if (category == MFEMakeupProductCategory.Highlight) {
                                        preset = MFEMakeupBlushLayer.Presets.Highlight;
                                    } else if (category == MFEMakeupProductCategory.Contour) {
                                        preset = MFEMakeupBlushLayer.Presets.Contour;
                                    }

                                    MFEMakeupBlushLayer blushLayer =
                                            new MFEMakeupBlushLayer(preset, layerSetting);

                                    if (!TextUtils.isEmpty(maskPath)) {
                                        blushLayer.maskPath = maskPath;
                                        blushLayer.isMaskPathRelative = false;
                                    }

                                    makeupCMSShade.maskLayer = blushLayer;
                                }
                                break;
                                case Concealer: {
                                    String maskPath = resolveMaskPath(shadeObject,
                                            maskLocation, cacheDir);
                                    MFEMakeupConcealerLayer concealerLayer = new
                                            MFEMakeupConcealerLayer(
                                            MFEMakeupConcealerLayer.Presets.Default, layerSetting);

                                    if (!TextUtils.isEmpty(maskPath)) {
                                        concealerLayer.maskPath = maskPath;
                                        concealerLayer.isMaskPathRelative = false;
                                    }

                                    makeupCMSShade.maskLayer = concealerLayer;
                                }
                                break;
                                case Mascara: {
                                    // The layer is built with or without a preset depending on the
                                    // mask, unlike the cases above, where a preset is always
                                    // passed and a mask only overrides it.
                                    String maskPath = resolveMaskPath(shadeObject, maskLocation, cacheDir);

                                    MFEMakeupMascaraLayer mascaraLayer;
                                    // With a cached mask no preset is passed; without one the
                                    // Natural preset is used.
                                    if (!TextUtils.isEmpty(maskPath)) {
                                        mascaraLayer = new MFEMakeupMascaraLayer(layerSetting);
                                        mascaraLayer.maskPath = maskPath;
                                        mascaraLayer.isMaskPathRelative = false;
                                    } else {
                                        mascaraLayer = new MFEMakeupMascaraLayer(MFEMakeupMascaraLayer.Presets.Natural,
                                                layerSetting);
                                    }

                                    makeupCMSShade.maskLayer = mascaraLayer;
                                }
                                break;
                                case EyeLiner: {
                                    String maskPath = resolveMaskPath(shadeObject, maskLocation, cacheDir);

                                    MFEMakeupEyeLinerLayer eyelinerLayer;
                                    // Same rule as mascara: a cached mask means no preset;
                                    // otherwise the Natural preset.
                                    if (!TextUtils.isEmpty(maskPath)) {
                                        eyelinerLayer = new MFEMakeupEyeLinerLayer(layerSetting);
                                        eyelinerLayer.maskPath = maskPath;
                                        eyelinerLayer.isMaskPathRelative = false;
                                    } else {
                                        eyelinerLayer = new MFEMakeupEyeLinerLayer(MFEMakeupEyeLinerLayer.Presets.Natural,
                                                layerSetting);
                                    }

                                    makeupCMSShade.maskLayer = eyelinerLayer;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Every JSON failure, including a missing required key or a wrong value type, becomes
            // DataFormat with the JSONException as its cause.
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DataFormat, e);
        }

        // Reached only after all categories, products and shades have been parsed; a single bad
        // entry fails the whole parse instead of being skipped.
        return parsedData;
    }

    /**
     * Returns the cached mask file path for a shade, or null when mask_location or mask_image is
     * empty or the joined URL is malformed.
     */
    private static String resolveMaskPath(JSONObject shadeObject,
                                          String maskLocation, File cacheDir) throws JSONException {
        String path = null;

        String maskImage = CmsUtils.getString(shadeObject, "mask_image");
        // A missing mask_timestamp is passed to the cache as 0.
        long maskTimestamp = shadeObject.optLong("mask_timestamp", 0);

        // The base and name are joined with no separator, so mask_location must end with one: a
        // base ending in a slash plus mask_image "lid_01" requests base + "lid_01.png".
        if (!TextUtils.isEmpty(maskLocation) && !TextUtils.isEmpty(maskImage)) {
            // build relative uri of mask
            String maskUri = maskImage.concat(".png");

            // resolve the mask file in the cache directory
            synchronized (MFEMakeupCMSCache.LOCK) {
                // Holding MFEMakeupCMSCache.LOCK keeps this lookup from running alongside other
                // code that synchronizes on the same lock.
                try {
                    // "%s%s" is plain concatenation, so the locale has no effect on the result;
                    // the ".png" name is passed as well, along with the timestamp.
                    path = CmsCache.getCachedFile(new URL(String.format(Locale.CANADA,
                            "%s%s", maskLocation, maskUri)), cacheDir,
                            maskUri, maskTimestamp);
                } catch (MalformedURLException e) {
                    // malformed url is ignored
                }
            }
        }

        // Null here makes every caller fall back to a preset or skip setting maskPath.
        return path;
    }
}
