/*
 * Builds a CmsData from a CMS looks JSON response. It checks the response status and version, then
 * indexes each look by id and by UPC, or lists it as having no UPC. It copies each look's
 * localized texts and fetches its thumbnail through CmsCache. Each step is resolved to a shade in
 * productData and applied to the look. A step that applies becomes both a product entry and a
 * tutorial step tied to a makeup layer, and a step mask replaces the last layer of its kind. All
 * cache reads and downloads are serialized on MFEMakeupCMSCache.LOCK, and the result is built
 * locally and returned.
 */
package com.selverel.mfemakeupkit.cms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;

import com.selverel.mfemakeupkit.effects.MFEMakeupBlushLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeLinerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeshadowLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupMascaraLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupProduct;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.tutorials.MFEMakeupTutorialStep;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// reads cms response into an object
class CmsParser {
    /**
     * Holds one parse result; parseCmsResponse fills a fresh instance each call, so a failed parse
     * never leaves a half-filled object with the caller.
     */
    static class CmsData {
        final ArrayList<MFEMakeupCMSLook> looks = new ArrayList<>();
        /**
         * Keyed by non-empty look_upc; if two looks share a UPC, the later one in the array
         * replaces the earlier.
         */
        final HashMap<String, MFEMakeupCMSLook> looksByUpc = new HashMap<>();
        /**
         * Looks whose look_upc is missing or empty, in response order; such a look never appears
         * in looksByUpc.
         */
        final ArrayList<MFEMakeupCMSLook> looksWithoutUpc = new ArrayList<>();
        /**
         * Keyed by look_id; every parsed look lands here, whether or not it has a UPC.
         */
        final SparseArray<MFEMakeupCMSLook> looksById = new SparseArray<>();
        /**
         * The data timestamp from the response; stays 0 until parsed and is never negative once
         * parsing succeeds.
         */
        long timestamp = 0;
    }

    /**
     * Parses a CMS looks response into a CmsData, resolving each step's shade through productData
     * and fetching thumbnails and masks via CmsCache under cacheDirectory. It returns null,
     * not an empty CmsData, when the server reports "no_update", so callers must treat null as
     * "keep what you have". Any JSONException becomes a DataFormat error, while the CMS exceptions
     * thrown inside the try propagate unchanged.
     */
    static CmsData parseCmsResponse(String response, CmsResponseParser.CmsData productData, File cacheDirectory, String cmsVersion)
            throws MFEMakeupCMSException {
        final CmsData cmsData = new CmsData();

        // A null or empty response is reported as CacheOpen rather than DataFormat, and this check
        // runs before the try, so it is never wrapped.
        if (TextUtils.isEmpty(response)) {
            throw CmsUtils.buildException(CmsErrorCode.CacheOpen);
        }

        try {
            final JSONObject jsonDocument = new JSONObject(response);

            // getString throws when "status" is absent, which the catch below turns into
            // DataFormat; only the exact value "no_update" yields null.
            if (TextUtils.equals(jsonDocument.getString("status"), "no_update")) {
                return null;
            }

            // The response must carry the same cmsVersion the caller expects, otherwise parsing
            // stops before any look is read.
            if (!TextUtils.equals(jsonDocument.getString("cmsVersion"), cmsVersion)) {
                throw CmsUtils.buildException(CmsErrorCode.CachedCMSVersionMismatch);
            }

            final JSONObject jsonData = jsonDocument.getJSONObject("data");
            if (jsonData == null) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DataFormat, new Throwable("data object null"));
            }

            cmsData.timestamp = jsonData.getLong("timestamp");
            // Zero is accepted; only negative values are rejected, for example -1 gives the
            // message "unexpected timestamp of -1".
            if (cmsData.timestamp < 0) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DataFormat, new Throwable("unexpected timestamp of " + cmsData.timestamp));
            }

            final JSONObject jsonInfo = jsonData.getJSONObject("info");

            // Both locations are required keys; an empty string is allowed and later disables mask
            // or thumbnail fetching for every look.
            final String maskFormatString = jsonInfo.getString("mask_location");
            final String thumbnailPrefixString = jsonInfo.getString("thumbnail_location");

            final JSONArray jsonLooksArray = jsonData.getJSONArray("looks");
            // Looks are processed in array order, which decides which look wins when UPCs or ids
            // repeat.
            for (int looksIt = 0; looksIt < jsonLooksArray.length(); looksIt++) {
                final JSONObject jsonLook = jsonLooksArray.getJSONObject(looksIt);
                final int lookId = jsonLook.getInt("look_id");
                final MFEMakeupCMSLook cmsLook = new MFEMakeupCMSLook(lookId);

                // A missing look_upc defaults to "", which routes the look into looksWithoutUpc
                // instead of the UPC map.
                cmsLook.lookUPC = CmsUtils.getStringOrDefault(jsonLook, "look_upc", "");
                if (!TextUtils.isEmpty(cmsLook.lookUPC)) {
                    cmsData.looksByUpc.put(cmsLook.lookUPC, cmsLook);
                } else {
                    cmsData.looksWithoutUpc.add(cmsLook);
                }

                // SparseArray.append is cheapest when ids arrive in increasing order; for an id
                // equal to or below the last key it acts like put, so a repeated look_id keeps the
                // later look.
                cmsData.looksById.append(lookId, cmsLook);

                // optJSONObject returns null when the key is absent or not an object, so a look
                // without names is kept with an empty name map.
                final JSONObject jsonLookNames = jsonLook.optJSONObject("look_name");
                if (jsonLookNames != null) {
                    final Iterator<String> keys = jsonLookNames.keys();
                    while (keys.hasNext()) {
                        final String lang = keys.next();
                        // Empty language keys are skipped so a blank key never becomes an entry in
                        // the per-language maps; the same rule holds in every localized map below.
                        if (TextUtils.isEmpty(lang)) {
                            continue;
                        }
                        cmsLook.lookNames.put(lang, CmsUtils.getString(jsonLookNames, lang));
                    }
                }

                final JSONObject jsonTutorialVideo = jsonLook.optJSONObject("tutorial_video");
                if (jsonTutorialVideo != null) {
                    final Iterator<String> keys = jsonTutorialVideo.keys();
                    while (keys.hasNext()) {
                        final String lang = keys.next();
                        if (TextUtils.isEmpty(lang)) {
                            continue;
                        }
                        cmsLook.tutorialVideos.put(lang, CmsUtils.getString(jsonTutorialVideo, lang));
                    }
                }

                // Unlike videos, tutorial images are stored as full locations: with a thumbnail
                // location "T/" and a value "x.jpg", the stored entry is "T/x.jpg".
                final JSONObject jsonTutorialImage = jsonLook.optJSONObject("tutorial_image");
                if (jsonTutorialImage != null) {
                    final Iterator<String> keys = jsonTutorialImage.keys();
                    while (keys.hasNext()) {
                        final String lang = keys.next();
                        if (TextUtils.isEmpty(lang)) {
                            continue;
                        }
                        String image = CmsUtils.getString(jsonTutorialImage, lang);
                        if (image != null && thumbnailPrefixString != null) {
                            image = thumbnailPrefixString + image;
                        }
                        cmsLook.tutorialImages.put(lang, image);
                    }
                }

                cmsLook.keywords = CmsUtils.getStringOrDefault(jsonLook, "keywords", "");
                // A missing thumbnail_timestamp falls back to 0 and is handed to
                // CmsCache.getCachedFile unchanged.
                final long thumbTimestamp = jsonLook.optLong("thumbnail_timestamp", 0);

                // Starts from null so a look whose thumbnail cannot be fetched or decoded ends
                // with no thumbnail rather than a stale one.
                cmsLook.thumbnail = null;
                final String thumbnail = CmsUtils.getString(jsonLook, "thumbnail");
                // Both the location prefix and the thumbnail name must be non-empty; otherwise no
                // cache call is made and the thumbnail stays null.
                if (!TextUtils.isEmpty(thumbnailPrefixString) && !TextUtils.isEmpty(thumbnail)) {
                    // Cache lookups share MFEMakeupCMSCache.LOCK, so only one download or cache read
                    // runs at a time across holders of that lock. This holds the lock while
                    // parsing, so other cache users wait.
                    synchronized (MFEMakeupCMSCache.LOCK) {
                        try {
                            // The URL is plain concatenation, prefix then name; the locale has no
                            // effect on %s. For a prefix "T/" and a name "a.png" it yields
                            // "T/a.png".
                            final String url = String.format(Locale.CANADA, "%s%s",
                                    thumbnailPrefixString,
                                    thumbnail);
                            // The thumbnail name doubles as the cache file name under
                            // cacheDirectory.
                            final String thumbnailFilepath = CmsCache.getCachedFile(
                                    new URL(url),
                                    cacheDirectory,
                                    thumbnail, thumbTimestamp);
                            // An empty path means the cache had no usable file; decodeFile returns
                            // null for data it cannot decode, and that case also leaves the
                            // thumbnail null.
                            if (!TextUtils.isEmpty(thumbnailFilepath)) {
                                final Bitmap img = BitmapFactory.decodeFile(thumbnailFilepath);
                                if (img != null) {
                                    cmsLook.thumbnail = img;
                                }
                            }
                        } catch (MalformedURLException ignore) {
                        }
                    }
                }

                // Steps are optional; a look with no steps array is still indexed and returned
                // with no products and no tutorial steps.
                final JSONArray jsonSteps = jsonLook.optJSONArray("steps");
                if (jsonSteps != null) {
                    for (int stepsIt = 0; stepsIt < jsonSteps.length(); stepsIt++) {
                        final JSONObject jsonStep = jsonSteps.getJSONObject(stepsIt);
                        final MFEMakeupProductCategory stepCategory = CmsUtils.parseCategory(CmsUtils.getString(jsonStep, "category"));
                        final String stepUPC = CmsUtils.getString(jsonStep, "upc");
                        // Negative color ids are clamped to 0, so a color_id of -2 selects the
                        // first shade; an absent color_id also means 0.
                        final int stepColorID = Math.max(0, jsonStep.optInt("color_id", 0));

                        // A step with an unknown category or no UPC is dropped entirely: it adds
                        // neither a product entry nor a tutorial step.
                        if (stepCategory == null || stepCategory == MFEMakeupProductCategory.Undefined || TextUtils.isEmpty(stepUPC)) {
                            continue;
                        }

                        final MFEMakeupCMSLookProduct stepCMSLookProduct = new MFEMakeupCMSLookProduct(stepUPC);
                        stepCMSLookProduct.category = stepCategory;
                        stepCMSLookProduct.shadeIndex = stepColorID;

                        MFEMakeupCMSShade stepColor = null;
                        // The shade is resolved only through productData; with null productData no
                        // shade is found and every step of the look is dropped.
                        if (productData != null && productData.productsByCategory.get(stepCategory).containsKey(stepUPC)) {
                            final MFEMakeupCMSProduct product = productData.productsByCategory.get(stepCategory).get(stepUPC);
                            // The shade index must fall inside the product's shade list: with 3
                            // shades, color_id 5 finds nothing and the step is dropped.
                            if (product != null && stepColorID >= 0 && stepColorID < product.allShades.size()) {
                                stepColor = product.allShades.get(stepColorID);
                            }
                        }

                        if (stepColor != null) {
                            // placement is read only once a shade is found; when the key is
                            // absent, the product entry keeps the placement it was built with.
                            stepCMSLookProduct.placement = CmsUtils.getStringOrDefault(jsonStep, "placement", stepCMSLookProduct.placement);

                            // The product entry is recorded only when the shade applies to the
                            // look; when applyToLook returns false, the step is skipped like an
                            // unresolved one.
                            if (stepColor.applyToLook(cmsLook.look, false)) {
                                cmsLook.cmsProducts.add(stepCMSLookProduct);
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }

                        // From here to the end of the loop body nothing skips the step, so each
                        // product added above gets exactly one tutorial step and cmsProducts stays
                        // index-aligned with tutorial.steps.
                        final MFEMakeupTutorialStep step = new MFEMakeupTutorialStep();
                        step.category = stepCategory;

                        // animation_type takes precedence; animation_id is consulted only when
                        // animation_type is missing or empty.
                        String animationType = CmsUtils.getStringOrDefault(jsonStep, "animation_type", "");
                        if (!TextUtils.isEmpty(animationType)) {
                            switch (animationType) {
                                case "MFEMakeupTutorialAnimationTypeArrow":
                                    step.animationType = MFEMakeupTutorialStep.AnimationType.Arrow;
                                    break;
                                case "MFEMakeupTutorialAnimationTypeWipe":
                                    step.animationType = MFEMakeupTutorialStep.AnimationType.Wipe;
                                    break;
                                case "MFEMakeupTutorialAnimationTypeDots":
                                    step.animationType = MFEMakeupTutorialStep.AnimationType.Dots;
                                    break;
                                case "MFEMakeupTutorialAnimationTypeOutline":
                                    step.animationType = MFEMakeupTutorialStep.AnimationType.Arrow;
                                    break;
                                // Any animation_type value not listed, for example "Spin", falls
                                // back to Fade.
                                default:
                                    step.animationType = MFEMakeupTutorialStep.AnimationType.Fade;
                                    break;
                            }

                        } else {
                            animationType = CmsUtils.getStringOrDefault(jsonStep, "animation_id", "");

                            if (!TextUtils.isEmpty(animationType)) {

                                switch (animationType) {
                                    case "eyeshadow_default_fade":
                                    case "eyeshadow_lid_fade":
                                    case "eyeshadow_full_lid_fade":
                                    case "eyeshadow_brow_highlight_fade":
                                    case "eyeshadow_outer_fade":
                                    case "eyeshadow_inner_fade":
                                    case "eyeshadow_crease_fade":
                                    case "blush_deafult_fade":
                                    case "foundation_default_fade":
                                    case "brow_default_fade":
                                    case "eyeliner_natural_top_fade":
                                    case "eyeliner_natural_both_fade":
                                    case "eyeliner_winged_top_fade":
                                    case "eyeliner_winged_both_fade":
                                    case "eyeliner_smoky_top_fade":
                                    case "eyeliner_smoky_both_fade":
                                    case "eyeliner_cateye_top_fade":
                                    case "eyeliner_puppyeye_both_fade":
                                    case "mascara_natural_fade":
                                    case "mascara_doll_fade":
                                    case "mascara_length_fade":
                                    case "mascara_naturallength_fade":
                                    case "mascara_volume_fade":
                                    case "mascara_volumelength_fade":
                                    case "lipcolor_default_fade":
                                    case "lipliner_default_fade":
                                        step.animationType = MFEMakeupTutorialStep.AnimationType.Fade;
                                        break;
                                    case "brow_default_wipe":
                                    case "lipcolor_default_wipe":
                                        step.animationType = MFEMakeupTutorialStep.AnimationType.Wipe;
                                        break;
                                    case "blush_default_arrow":
                                        step.animationType = MFEMakeupTutorialStep.AnimationType.Arrow;
                                        break;
                                    case "foundation_default_powder":
                                        step.animationType = MFEMakeupTutorialStep.AnimationType.Dots;
                                        break;
                                    // An unlisted animation_id leaves the step's animation type as
                                    // MFEMakeupTutorialStep set it at construction.
                                    default:
                                        // do nothing
                                        break;
                                }
                            }
                        }

                        // Step texts, names, videos and images are stored per language exactly as
                        // given; step images get no location prefix, unlike the look's tutorial
                        // images.
                        final JSONObject jsonTutorialText = jsonStep.optJSONObject("tutorial");
                        if (jsonTutorialText != null) {
                            Iterator<String> keys = jsonTutorialText.keys();
                            while (keys.hasNext()) {
                                final String lang = keys.next();
                                if (TextUtils.isEmpty(lang)) {
                                    continue;
                                }
                                step.tutorialText.put(lang, CmsUtils.getString(jsonTutorialText, lang));
                            }
                        }

                        final JSONObject jsonStepName = jsonStep.optJSONObject("step_name");
                        if (jsonStepName != null) {
                            Iterator<String> keys = jsonStepName.keys();
                            while (keys.hasNext()) {
                                final String lang = keys.next();
                                if (TextUtils.isEmpty(lang)) {
                                    continue;
                                }
                                step.stepNames.put(lang, CmsUtils.getString(jsonStepName, lang));
                            }
                        }

                        final JSONObject jsonStepVideo = jsonStep.optJSONObject("step_video");
                        if (jsonStepVideo != null) {
                            Iterator<String> keys = jsonStepVideo.keys();
                            while (keys.hasNext()) {
                                final String lang = keys.next();
                                if (TextUtils.isEmpty(lang)) {
                                    continue;
                                }
                                step.stepVideos.put(lang, CmsUtils.getString(jsonStepVideo, lang));
                            }
                        }

                        final JSONObject jsonStepImage = jsonStep.optJSONObject("step_image");
                        if (jsonStepImage != null) {
                            Iterator<String> keys = jsonStepImage.keys();
                            while (keys.hasNext()) {
                                final String lang = keys.next();
                                if (TextUtils.isEmpty(lang)) {
                                    continue;
                                }
                                step.stepImages.put(lang, CmsUtils.getString(jsonStepImage, lang));
                            }
                        }

                        // A missing mask_timestamp falls back to 0 and is passed to the cache
                        // unchanged, as with thumbnails.
                        final long maskTimestamp = jsonStep.optLong("mask_timestamp", 0);
                        final String maskImage = CmsUtils.getString(jsonStep, "mask_image");
                        String maskFilepath = null;
                        // A mask is fetched only when both the mask location and the step's
                        // mask_image are non-empty; otherwise maskFilepath stays null and the step
                        // keeps the existing layer.
                        if (!TextUtils.isEmpty(maskFormatString) && !TextUtils.isEmpty(maskImage)) {
                            // The ".png" suffix goes on both the URL and the cache file name: a
                            // mask_image of "m1" fetches the mask location followed by "m1.png"
                            // and caches it as "m1.png".
                            final String maskFilename = maskImage + ".png";
                            // Takes the same lock as the thumbnail fetch, so mask downloads are
                            // serialized with every other holder of MFEMakeupCMSCache.LOCK.
                            synchronized (MFEMakeupCMSCache.LOCK) {
                                try {
                                    final String url = String.format(Locale.CANADA, "%s%s",
                                            maskFormatString,
                                            maskFilename);
                                    maskFilepath = CmsCache.getCachedFile(
                                            new URL(url),
                                            cacheDirectory,
                                            maskFilename, maskTimestamp);
                                } catch (MalformedURLException ignore) {
                                    // A malformed mask URL just means no mask; the step still
                                    // proceeds and binds to the look's existing layer.
                                    maskFilepath = null;
                                }
                            }
                        }

                        // Binds the tutorial step to the layer it animates; single-layer
                        // categories use the look's one layer, while list-based categories use the
                        // last layer in their list.
                        switch (stepCategory) {
                            case Foundation:
                                step.makeupLayer = cmsLook.look.foundationLayer;
                                break;
                            case Blush:
                            case Contour:
                            case Highlight:
                                // With no blush layers present the step gets no makeup layer but
                                // is still added to the tutorial.
                                if (!cmsLook.look.blushLayers.isEmpty()) {
                                    if (!TextUtils.isEmpty(maskFilepath)) {
                                        // The last layer is swapped for a copy carrying the mask,
                                        // so the count does not change: [A, B] becomes [A, B'],
                                        // where B' keeps B's preset and product.
                                        final MFEMakeupBlushLayer baseLayer = cmsLook.look.blushLayers.remove(cmsLook.look.blushLayers.size() - 1);
                                        // The category-based preset is used only when the removed
                                        // entry is null; otherwise the removed layer's preset
                                        // wins.
                                        MFEMakeupBlushLayer.Presets presetStyle = MFEMakeupBlushLayer.Presets.Blush;
                                        if (stepCategory == MFEMakeupProductCategory.Highlight) {
                                            presetStyle = MFEMakeupBlushLayer.Presets.Highlight;
                                        } else if (stepCategory == MFEMakeupProductCategory.Contour) {
                                            presetStyle = MFEMakeupBlushLayer.Presets.Contour;
                                        }

                                        MFEMakeupProduct product = null;
                                        if (baseLayer != null) {
                                            presetStyle = baseLayer.presetStyle;
                                            product = baseLayer.product;
                                        }

                                        final MFEMakeupBlushLayer newLayer = new MFEMakeupBlushLayer(presetStyle, product);
                                        newLayer.maskPath = maskFilepath;
                                        // The mask path is flagged as not relative because it is
                                        // the path CmsCache returned.
                                        newLayer.isMaskPathRelative = false;

                                        cmsLook.look.blushLayers.add(newLayer);
                                    }

                                    // Points the step at the last layer, which is the masked copy
                                    // when a mask was found and the untouched last layer
                                    // otherwise.
                                    step.makeupLayer = cmsLook.look.blushLayers.get(cmsLook.look.blushLayers.size() - 1);
                                }
                                break;
                            case Brow:
                                step.makeupLayer = cmsLook.look.browLayer;
                                break;
                            case EyeShadow:
                                if (!cmsLook.look.eyeShadowLayers.isEmpty()) {
                                    if (!TextUtils.isEmpty(maskFilepath)) {
                                        // Same swap as for blush: the last eyeshadow layer is
                                        // replaced by a masked copy that keeps its preset and
                                        // product, with Lid used only if the removed entry is
                                        // null.
                                        final MFEMakeupEyeshadowLayer baseLayer = cmsLook.look.eyeShadowLayers.remove(cmsLook.look.eyeShadowLayers.size() - 1);

                                        MFEMakeupEyeshadowLayer.Presets presetStyle = MFEMakeupEyeshadowLayer.Presets.Lid;
                                        MFEMakeupProduct product = null;
                                        if (baseLayer != null) {
                                            presetStyle = baseLayer.presetStyle;
                                            product = baseLayer.product;
                                        }

                                        final MFEMakeupEyeshadowLayer newLayer = new MFEMakeupEyeshadowLayer(presetStyle, product);
                                        newLayer.maskPath = maskFilepath;
                                        newLayer.isMaskPathRelative = false;

                                        cmsLook.look.eyeShadowLayers.add(newLayer);
                                    }

                                    step.makeupLayer = cmsLook.look.eyeShadowLayers.get(cmsLook.look.eyeShadowLayers.size() - 1);
                                }
                                break;
                            case Mascara:
                                if (!cmsLook.look.mascaraLayers.isEmpty()) {
                                    if (!TextUtils.isEmpty(maskFilepath)) {
                                        // Mascara layers carry no preset, so the masked copy keeps
                                        // only the product of the layer it replaces.
                                        final MFEMakeupMascaraLayer baseLayer = cmsLook.look.mascaraLayers.remove(cmsLook.look.mascaraLayers.size() - 1);

                                        MFEMakeupProduct product = null;
                                        if (baseLayer != null) {
                                            product = baseLayer.product;
                                        }

                                        final MFEMakeupMascaraLayer newLayer = new MFEMakeupMascaraLayer(product);
                                        newLayer.maskPath = maskFilepath;
                                        newLayer.isMaskPathRelative = false;

                                        cmsLook.look.mascaraLayers.add(newLayer);
                                    }

                                    step.makeupLayer = cmsLook.look.mascaraLayers.get(cmsLook.look.mascaraLayers.size() - 1);
                                }
                                break;
                            case EyeLiner:
                                if (!cmsLook.look.eyeLinerLayers.isEmpty()) {
                                    if (!TextUtils.isEmpty(maskFilepath)) {
                                        // Eyeliner follows the mascara pattern: only the product
                                        // carries over to the masked copy that replaces the last
                                        // layer.
                                        final MFEMakeupEyeLinerLayer baseLayer = cmsLook.look.eyeLinerLayers.remove(cmsLook.look.eyeLinerLayers.size() - 1);

                                        MFEMakeupProduct product = null;
                                        if (baseLayer != null) {
                                            product = baseLayer.product;
                                        }

                                        final MFEMakeupEyeLinerLayer newLayer = new MFEMakeupEyeLinerLayer(product);
                                        newLayer.maskPath = maskFilepath;
                                        newLayer.isMaskPathRelative = false;

                                        cmsLook.look.eyeLinerLayers.add(newLayer);
                                    }

                                    step.makeupLayer = cmsLook.look.eyeLinerLayers.get(cmsLook.look.eyeLinerLayers.size() - 1);
                                }
                                break;
                            case Lip:
                                step.makeupLayer = cmsLook.look.lipLayer;
                                break;
                            case LipLiner:
                                step.makeupLayer = cmsLook.look.lipLinerLayer;
                                break;
                            // Categories not listed leave makeupLayer unset, yet the step is still
                            // appended below.
                            default:
                                break;
                        }

                        // Steps are appended in response order, so tutorial order matches the
                        // steps array minus any dropped steps.
                        cmsLook.tutorial.steps.add(step);
                    }
                }
            }
            // Reached only after every look parsed; any failure part-way leaves the caller with an
            // exception and no partial data.
            return cmsData;
        } catch (JSONException e) {
            // Covers every missing required key or wrong JSON type, such as an absent look_id or
            // info object; the original JSONException is kept as the cause.
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DataFormat, e);
        }
    }
}
