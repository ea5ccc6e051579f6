/*
 * Helpers for the makeup test screens: ordering product swatches by color, searching products and
 * looks, and mapping a category to a label, an analytics key or a swatch texture. They also crop
 * bitmaps to squares and bold a text's first line. Product search runs getAvailableMakeupShades,
 * then sort, then keeps the products whose names contain every query word. Look search applies the
 * same word rule to keywords and look names, without sorting. Both searches strip accents through
 * simplifyString and read names for Settings.CURRENT_LANGUAGE, so changing that setting changes
 * what later searches match.
 */
package com.selverel.mfemakeupkit.test;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.ColorUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMS;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLook;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSProduct;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Orders products by the color of their first shade, so each product needs at least one shade.
     * It compares a hue bucket first, then a saturation bucket, then luma. The direction of the
     * last two keys alternates between neighbouring hue buckets.
     */
    private static Comparator<MFEMakeupCMSProduct> hueComparator = new Comparator<MFEMakeupCMSProduct>() {
        @Override
        public int compare(MFEMakeupCMSProduct product1, MFEMakeupCMSProduct product2) {
            float [] hsl1 = new float[3];
            float [] hsl2 = new float[3];

            ColorUtils.colorToHSL(product1.shades.get(0).maskLayer.product.color, hsl1);
            ColorUtils.colorToHSL(product2.shades.get(0).maskLayer.product.color, hsl2);
            // ensure hue values are between 0 and 360
            int hue1bucket = (int) (((hsl1[0] + 180.0f) % 360.0f) / 12.0f);
            int hue2bucket = (int) (((hsl2[0] + 180.0f) % 360.0f) / 12.0f);

            if (hue1bucket < hue2bucket) return -1;
            if (hue1bucket > hue2bucket) return 1;

            int sat1bucket;
            int sat2bucket;

            // Saturation above 0.8 is bucket 2, and saturation below 0.6 with lightness below 0.4
            // is bucket 0. Everything else, including dull but light colors, is bucket 1.
            if (hsl1[1] > 0.8) sat1bucket = 2;
            else if (hsl1[1] < 0.6 && hsl1[2] < 0.4) sat1bucket = 0;
            else sat1bucket = 1;

            if (hsl2[1] > 0.8) sat2bucket = 2;
            else if (hsl2[1] < 0.6 && hsl2[2] < 0.4) sat2bucket = 0;
            else sat2bucket = 1;

            // Inside an even hue bucket, lower saturation buckets come first; inside an odd one,
            // they come last.
            if (sat1bucket < sat2bucket) return (hue1bucket % 2) != 0 ? 1 : -1;
            if (sat1bucket > sat2bucket) return (hue1bucket % 2) == 0 ? 1 : -1;

            // Channel values from 0 to 255 are weighted and then square-rooted, so luma spans 0 to
            // about 15.97. For white, 0.299*255 + 0.587*255 + 0.114*255 = 255, whose root is
            // 15.97; only the order of luma values matters here.
            float product1luma = (float) Math.sqrt(.299f * Color.red(product1.shades.get(0).maskLayer.product.color) +
                    .587f * Color.green(product1.shades.get(0).maskLayer.product.color) +
                    .114f * Color.blue(product1.shades.get(0).maskLayer.product.color));

            float product2luma = (float) Math.sqrt(.299f * Color.red(product2.shades.get(0).maskLayer.product.color) +
                    .587f * Color.green(product2.shades.get(0).maskLayer.product.color) +
                    .114f * Color.blue(product2.shades.get(0).maskLayer.product.color));

            // With both buckets equal, even hue buckets put darker colors first and odd ones put
            // lighter colors first. Equal luma leaves 0, so the pair ties.
            int reverse = 0;
            if (product1luma < product2luma) reverse = (hue1bucket % 2) == 0 ? -1 : 1;
            else if (product1luma > product2luma) reverse = (hue1bucket % 2) != 0 ? -1 : 1;

            // Saturation buckets 0 and 2 run luma the opposite way from bucket 1, so in an even
            // hue bucket vivid colors go from light to dark.
            if (sat1bucket == 0 || sat1bucket == 2) reverse *= -1;

            return reverse;
        }
    };

    /**
     * After NFD splits an accented letter into a base letter plus a combining mark, this pattern
     * drops every non-ASCII char. So "é" ends as "e", while letters with no ASCII base vanish.
     */
    private static Pattern accentsAndSpecialChars = Pattern.compile("[^\\p{ASCII}]");

    /**
     * Function that makes sure color is totally opaque and not too white (value is not 1, so shade
     * color isn't 100% white)
     * @param c Original color
     * @return New color with alpha 1 and value very close to 1
     */
    public static int colorOpaqueNoWhite(int c) {
        // Distance from white (0 to about 441.7) is scaled into a factor between 0.88 and 1. Pure
        // white gets 0.88 and becomes 224,224,224. (255,255,235) is 20 away, gets 0.94 and becomes
        // 239,239,220. Colors 40 or more away keep their channels. The input alpha is replaced
        // with 255.
        double val = Math.min(1.0, 0.12 * (Math.sqrt(((Color.red(c)-255) * (Color.red(c)-255)) + ((Color.green(c)-255)*(Color.green(c)-255)) + ((Color.blue(c)-255)*(Color.blue(c)-255))))/40.0 + 0.88);
        return Color.argb(255, (int) (Color.red(c)*val), (int) (Color.green(c)*val), (int) (Color.blue(c)*val));
    }

    @DrawableRes
    public static int getSwatchTexture(MFEMakeupCMSProduct product) {
        // Lip, LipLiner and every category without its own case, such as Contour or Highlight,
        // share the lip texture.
        switch (product.category) {
            case Lip:
            case LipLiner:
            default:
                return R.drawable.swatch_texture_lip;
            case Blush:
                return R.drawable.swatch_texture_blush;
            case Brow:
                return R.drawable.swatch_texture_brow;
            case Mascara:
                return R.drawable.swatch_texture_mascara;
            case EyeLiner:
                return R.drawable.swatch_texture_liner;
            case EyeShadow:
                return R.drawable.swatch_texture_shadow;
            case Foundation:
                return R.drawable.swatch_texture_foundation;
        }
    }

    /**
     * Sort the product list by dividing into hue, HSL values, and luma.
     * @param products List of products
     */
    public static void sort(ArrayList<MFEMakeupCMSProduct> products) {
        // Sorts in place, so the caller's list changes order. Collections.sort is stable, so
        // products that tie on every key keep their previous relative order.
        Collections.sort(products, hueComparator);
    }

    /**
     * Get the available shades for this category
     * @param mfeMakeupCMS CMS object
     * @param category Product category
     * @return list of products, or null if there are none
     */
    public static ArrayList<MFEMakeupCMSProduct> getAvailableMakeupShades(MFEMakeupCMS mfeMakeupCMS, MFEMakeupProductCategory category) {

        ArrayList<MFEMakeupCMSProduct> productsByCategory = mfeMakeupCMS.getMakeupProducts(category);
        // Null and empty are merged into null, so callers test only one case.
        if (productsByCategory == null || productsByCategory.isEmpty()) return null;

        return productsByCategory;
    }

    /**
     * Remove ALL diacritics, accents and other non-ASCII characters from a string
     *
     * @param original String, may contain non-ASCII characters
     * @return Simplified string
     */
    private static String simplifyString(String original) {
        String simplified = Normalizer.normalize(original, Normalizer.Form.NFD);
        return accentsAndSpecialChars.matcher(simplified).replaceAll("");
    }

    /**
     * Returns sorted list of products for a category whose name or UPC name contains every word of the query string
     * @param cms CMS object
     * @param category Product category
     * @param queryString Search query, may be null or empty
     * @return list of products, empty if the category has no products
     */
    public static ArrayList<MFEMakeupCMSProduct> getFilteredSortedProducts(MFEMakeupCMS cms, MFEMakeupProductCategory category, String queryString) {
        ArrayList<MFEMakeupCMSProduct> productList = getAvailableMakeupShades(cms, category);

        if (productList == null) {
            return new ArrayList<>();
        }

        // Sorting before filtering keeps matches in color order, and an empty query returns the
        // whole sorted list.
        sort(productList);

        if (queryString == null || queryString.isEmpty()) {
            return productList;
        }

        // The query gets the same simplifying and lower-casing as the names, so "Rosé matte"
        // yields "rose" and "matte". Leading whitespace leaves an empty first word, which every
        // name contains.
        String[] queries = simplifyString(queryString).toLowerCase().split("\\s+");

        ArrayList<MFEMakeupCMSProduct> matchingProducts = new ArrayList<>();

        for (int i = 0; i < productList.size(); ++i){

            boolean match = true;

            for (int j = 0; j < queries.length; ++j){
                // Each word may match either the product name or the UPC name, but every word must
                // match one of them. For example, "ruby matte" keeps "Ruby Red" whose UPC name is
                // "Matte Lip". Both names must exist for the current language, since
                // Normalizer.normalize rejects null.
                if (!simplifyString(productList.get(i).productName.get(Settings.CURRENT_LANGUAGE)).toLowerCase().contains(queries[j])
                &&
                    !simplifyString(productList.get(i).upcName.get(Settings.CURRENT_LANGUAGE)).toLowerCase().contains(queries[j]))
                    match = false;
            }

            if (match) matchingProducts.add(productList.get(i));
        }

        return matchingProducts;
    }

    /**
     * Get list of all known looks that match query string
     * @param cms CMS object
     * @param queryString Search query, may be null or empty
     * @return matching looks
     */
    public static ArrayList<MFEMakeupCMSLook> getFilteredLooks(MFEMakeupCMS cms, String queryString) {
        // For an empty query, the CMS list itself is returned, unsorted.
        ArrayList<MFEMakeupCMSLook> lookList = cms.getLooks();

        if (queryString == null || queryString.isEmpty()) {
            return lookList;
        }

        String[] queries = simplifyString(queryString).toLowerCase().split("\\s+");

        ArrayList<MFEMakeupCMSLook> matchingLooks = new ArrayList<>();

        for (int i = 0; i < lookList.size(); ++i){

            boolean match = true;

            for (int j = 0; j < queries.length; ++j){
                // A look with no name in the current language can still match through its
                // keywords, which must be present.
                if (!simplifyString(lookList.get(i).keywords).toLowerCase().contains(queries[j])
                        &&
                        (lookList.get(i).lookNames.get(Settings.CURRENT_LANGUAGE) == null
                                ||
                                !simplifyString(lookList.get(i).lookNames.get(Settings.CURRENT_LANGUAGE)).toLowerCase().contains(queries[j])))
                    match = false;
            }

            if (match) matchingLooks.add(lookList.get(i));
        }

        return matchingLooks;
    }

    /**
     * Crop bitmap to square for bitmap swatches
     * @param bitmap Bitmap to crop from
     */
    public static Bitmap bitmapToSquare(Bitmap bitmap) {
        // Keeps the centered square of the shorter side. A 400x300 bitmap starts at x = 200 - 150
        // = 50 and becomes 300x300. A square bitmap is returned as the same object.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            bitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );
        }
        else if (bitmap.getWidth() < bitmap.getHeight()) {
            bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
        return bitmap;
    }
    
    /**
     * Bolds from the start up to, but not including, the first newline, e.g. "NAME" in
     * "NAME\nshade". The text must contain a newline, since indexOf otherwise returns -1 and
     * setSpan rejects an end before the start.
     */
    public static void boldBeforeNewLine(TextView tv) {
        Spannable spannable;
        String str = tv.getText().toString();
        spannable = new SpannableString(str);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, str.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Uses the translatable texts; any other category falls to "Undefined".
     */
    public static String getMakeupCategoryString(MFEMakeupProductCategory category){
        // Returns the enum's text as it stands at call time; the LOOKS constant has no case here.
        switch(category){
            case Lip:
                return TranslatableStrings.Strings.MakeupCategoryLip.value;
            case LipLiner:
                return TranslatableStrings.Strings.MakeupCategoryLipliner.value;
            case EyeShadow:
                return TranslatableStrings.Strings.MakeupCategoryEyeshadow.value;
            case EyeLiner:
                return TranslatableStrings.Strings.MakeupCategoryEyeliner.value;
            case Mascara:
                return TranslatableStrings.Strings.MakeupCategoryMascara.value;
            case Blush:
                return TranslatableStrings.Strings.MakeupCategoryBlush.value;
            case Brow:
                return TranslatableStrings.Strings.MakeupCategoryBrow.value;
            case Foundation:
                return TranslatableStrings.Strings.MakeupCategoryFoundation.value;
            case Contour:
                return TranslatableStrings.Strings.MakeupCategoryContour.value;
            case Highlight:
                return TranslatableStrings.Strings.MakeupCategoryHighlighter.value;
            default:
                return "Undefined";
        }
    }

    /**
     * Fixed lowercase keys that do not depend on the current language.
     */
    public static String getAnalyticsMakeupCategoryString(MFEMakeupProductCategory category){
        // Each key equals the lowercase default text that getMakeupCategoryString gives the same
        // category, including the fallback.
        switch(category){
            case Lip:
                return "lipstick";
            case LipLiner:
                return "lipliner";
            case EyeShadow:
                return "eyeshadow";
            case EyeLiner:
                return "eyeliner";
            case Mascara:
                return "mascara";
            case Blush:
                return "blush";
            case Brow:
                return "brow";
            case Contour:
                return "contour";
            case Highlight:
                return "highlighter";
            case Foundation:
                return "foundation";
            default:
                return "undefined";
        }
    }

}
