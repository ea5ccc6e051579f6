/*
 * Shows one product as a row card: setContent fills a colour bar from the first shade, the product
 * and shade names in Settings.CURRENT_LANGUAGE, the translated remove label, and a thumbnail read
 * from bundled assets. setToHeader turns the same card into an "all products" header by whitening
 * the bar, indenting the name and hiding the shade, remove button and image. setContent changes
 * neither visibility nor padding, so it does not undo setToHeader. The views are looked up once in
 * init, after inflation, and every later method uses them.
 */
package com.selverel.mfemakeupkit.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMSProduct;

import java.io.IOException;
import java.io.InputStream;

public class ProductsListProductCard extends FrameLayout {

    private TextView productName;
    private TextView shadeName;
    private View colorBar;
    private ImageView productImage;
    private TextView removeButton;

    /**
     * The current product's thumbnail, or null when it has none or its asset does not open.
     */
    Bitmap recyclableImageBitmap;

    public ProductsListProductCard(@NonNull Context context) {
        super(context);
        init();
    }

    public ProductsListProductCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductsListProductCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.products_list_product_card, this, true);

        productName = findViewById(R.id.product_text_name);
        shadeName = findViewById(R.id.product_text_shade);
        colorBar = findViewById(R.id.product_color_bar);
        productImage = findViewById(R.id.product_image);
        removeButton = findViewById(R.id.product_remove_button);
    }

    public void setContent(MFEMakeupCMSProduct product) {

        // The product must have at least one shade, since its colour comes from the first one.
        colorBar.setBackgroundColor(Utils.colorOpaqueNoWhite(product.shades.get(0).maskLayer.product.color));
        productName.setText(product.productName.get(Settings.CURRENT_LANGUAGE));
        shadeName.setText(product.upcName.get(Settings.CURRENT_LANGUAGE));

        removeButton.setText(TranslatableStrings.Strings.Remove.value);

        try {
            // the thumbnail is loaded from the bundled assets by the URL's file name
            String finalSegment = product.thumbnailImageUrl.substring( product.thumbnailImageUrl.lastIndexOf("/") + 1 );
            // Try-with-resources closes the asset stream even when decoding fails.
            try (InputStream ims = getContext().getAssets().open(
                    "product_images/" + finalSegment)) {
                // decodeStream returns null when the stream is not a decodable image, which leaves
                // the card without a picture.
                recyclableImageBitmap = BitmapFactory.decodeStream(ims);
            }
        } catch (IOException | NullPointerException e) {
            // no URL or no such asset: the card shows no image
            e.printStackTrace();
            recyclableImageBitmap = null;
        }

        productImage.setImageBitmap(recyclableImageBitmap);
    }

    public void setToHeader() {
        colorBar.setBackgroundColor(Color.WHITE);
        productName.setPadding((int) getResources().getDimension(R.dimen.products_list_all_products_left_padding), productName.getPaddingTop(), productName.getPaddingRight(), productName.getPaddingBottom());
        productName.setText(TranslatableStrings.Strings.AllProducts.value);
        shadeName.setVisibility(GONE);
        removeButton.setVisibility(GONE);
        productImage.setVisibility(GONE);
    }
}
