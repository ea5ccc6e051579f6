/*
 * A card that shows either the current look (its name and product count, or a "no products"
 * message) or a single product (its name, shade, a thumbnail from bundled assets and a colour
 * bar). showLookInfo swaps which group of views is visible, while the setContent overloads only
 * fill them in. The colour bar's opacity reflects whether the product is applied, and
 * setupBottomBarForLook paints it as one stripe per product colour. The look last shown is kept so
 * onTranslationsChanged can refill its texts.
 */
package com.selverel.mfemakeupkit.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLook;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSProduct;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class BottomProductCard extends FrameLayout {

    public BottomProductCard(@NonNull Context context) {
        super(context);
        init();
    }

    public BottomProductCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomProductCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private TextView productName;
    private TextView shadeName;
    private View bottomColorBar;
    private ImageView productImage;
    private TextView lookYouAreTrying;
    private TextView lookName;
    private TextView lookSubtitle;


    /**
     * Last decoded thumbnail, or null when none could be loaded.
     */
    Bitmap recyclableImageBitmap;
    private boolean isApplied = true; // Whether the product is applied (this affects the bottom bar)
    /**
     * Set by the look overload of setContent and cleared by the product overload.
     */
    private MFEMakeupCMSLook currentLook;

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.bottom_product_card, this, true);
        productName = findViewById(R.id.product_text_name);
        shadeName = findViewById(R.id.product_text_shade);
        bottomColorBar = findViewById(R.id.product_color_bar);
        productImage = findViewById(R.id.product_image);
        lookYouAreTrying = findViewById(R.id.you_are_trying);
        lookName = findViewById(R.id.look_name);
        lookSubtitle = findViewById(R.id.look_num_products);
    }

    public void setContent(MFEMakeupCMSLook look) {
        currentLook = look;
        // An empty look hides the colour bar and the "you are trying" label, and shows prompt
        // texts instead.
        if (look.cmsProducts.size() == 0) {
            bottomColorBar.setAlpha(0f);
            lookYouAreTrying.setVisibility(View.GONE);
            lookName.setText(TranslatableStrings.Strings.NoProductsApplied.value);
            lookSubtitle.setText(TranslatableStrings.Strings.TryApplyingALookOrSwatch.value);

        } else {
            bottomColorBar.setAlpha(1f);
            lookYouAreTrying.setVisibility(View.VISIBLE);
            lookYouAreTrying.setText(TranslatableStrings.Strings.YouAreTryingOn.value);
            lookName.setText(look.lookNames.get(Settings.CURRENT_LANGUAGE));
            // The placeholder is matched case-insensitively. Example: a template "<Number>
            // products" with 3 products becomes "3 products".
            lookSubtitle.setText(TranslatableStrings.Strings.NumProductsApplied.value.replaceAll("(?i)<number>", String.valueOf(look.cmsProducts.size())));
        }
    }
    public void setContent(MFEMakeupCMSProduct product) {
        // The card no longer shows a look, so a language change does not bring one back.
        currentLook = null;
        bottomColorBar.setAlpha(1f);
        // Uses the first shade's colour, so the product needs at least one shade.
        bottomColorBar.setBackgroundColor(Utils.colorOpaqueNoWhite(product.shades.get(0).maskLayer.product.color));

        productName.setText(product.productName.get(Settings.CURRENT_LANGUAGE));
        shadeName.setText(product.upcName.get(Settings.CURRENT_LANGUAGE));

        try {
            // The image comes from bundled assets named after the URL's last path segment:
            // "a/b/c.png" opens "product_images/c.png". Without a URL or such an asset the card
            // shows no image.
            String filename = product.thumbnailImageUrl.substring(product.thumbnailImageUrl.lastIndexOf("/")+1);
            try (InputStream ims = getContext().getAssets().open("product_images/" + filename)) {
                recyclableImageBitmap = BitmapFactory.decodeStream(ims);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            recyclableImageBitmap = null;
        }

        productImage.setImageBitmap(recyclableImageBitmap);
        // Matches the opaque bar set above; setApplied is what changes both together.
        isApplied = true;

    }
    public boolean isApplied() {
        return isApplied;
    }

    public void setApplied(boolean applied) {
        isApplied = applied;
        if (isApplied) {
            bottomColorBar.setAlpha(1f);
        } else {
            // An unapplied product keeps its colour at 30% opacity.
            bottomColorBar.setAlpha(0.3f);
        }
    }
    /**
     * Exactly one of the two groups is visible at a time.
     */
    public void showLookInfo(boolean visible) {
        findViewById(R.id.look_views).setVisibility(visible?View.VISIBLE:View.GONE);
        findViewById(R.id.product_views).setVisibility(visible?View.GONE:View.VISIBLE);
    }

    /**
     * Sorts the caller's list in place. An empty list paints the bar white and keeps any earlier
     * layers out.
     */
    public void setupBottomBarForLook(ArrayList<MFEMakeupCMSProduct> products) {
        if (products.size() == 0) {
            bottomColorBar.setBackgroundColor(Color.WHITE);
            return;
        }

        Drawable[] drawableObjects = new Drawable[products.size()];


        // Sort the products
        Collections.sort(products, new Comparator<MFEMakeupCMSProduct>() {
            @Override
            public int compare(MFEMakeupCMSProduct summary0, MFEMakeupCMSProduct summary1) {
                ArrayList<MFEMakeupProductCategory> categories = new ArrayList<MFEMakeupProductCategory>(Arrays.asList(MFEMakeupProductCategory.values()));
                if (summary0.category == summary1.category)
                    return summary0.upc.compareToIgnoreCase(summary1.upc);

                // Categories follow their enum declaration order; the same category falls back to
                // a case-insensitive UPC order.
                return categories.indexOf(summary0.category) - categories.indexOf(summary1.category);
            }
        });

        for (int i = 0; i < products.size(); i++) {
            int color = Utils.colorOpaqueNoWhite(products.get(i).shades.get(0).maskLayer.product.color);
            drawableObjects[i] = new ColorDrawable(color);
        }

        LayerDrawable colors = new LayerDrawable(drawableObjects);
        // Example: width 301 with 3 products gives 100; layer i starts at i * 100 and later layers
        // draw on top, so the stripes cover 0–100, 100–200 and 200–301. Before the bar is laid
        // out, its width is 0, every inset is 0, and only the last colour shows.
        int eachSize = bottomColorBar.getWidth()/products.size();
        for (int i = 0; i < colors.getNumberOfLayers(); i++) {
            colors.setLayerInset(i, i*eachSize,0,0,0);
        }

        bottomColorBar.setBackground(colors);
    }

    public void onTranslationsChanged() {
        // Only look content is refreshed; product texts stay as they are.
        if (currentLook != null) setContent(currentLook);
    }
}
