/*
 * Shows a dimmed full-screen overlay with a RecyclerView of product cards: a header row at
 * position 0, then one card per product. setCurrentProducts sorts the caller's list in place and
 * keeps that same list as the adapter's data, so removing a card also removes the product from the
 * caller's list. Each removal is reported through productRemoved, and closed fires when the
 * background is tapped or the last product is removed. A non-null look hides every remove button.
 * The listener must be set before any tap, since it is called without a check.
 */
package com.selverel.mfemakeupkit.test;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLook;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSProduct;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class AllProductsView extends RelativeLayout {
    /**
     * productRemoved is called while the product is still in the list. closed is called on a
     * background tap or after the last product is removed.
     */
    public interface AllProductsViewListener {
        void productRemoved(MFEMakeupCMSProduct product);
        void closed();
    }

    private AllProductsViewListener allProductsViewListener;
    /**
     * Replaced by the very list passed to setCurrentProducts, so adapter removals change the
     * caller's list too.
     */
    private ArrayList<MFEMakeupCMSProduct> allProducts = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    private ProductCardAdapter adapter = new ProductCardAdapter();
    private boolean hideDeleteButtons;
    private MFEMakeupCMSLook currentLook;
    private RecyclerView recyclerView;

    public AllProductsView(@NonNull Context context) {
        super(context);
        init();
    }

    public AllProductsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AllProductsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setAllProductsViewListener(AllProductsViewListener allProductsViewListener) {
        this.allProductsViewListener = allProductsViewListener;
    }

    private void init() {
        this.setBackgroundColor(Color.parseColor("#CC000000"));

        // Added before the list so it sits beneath it; taps that miss the list land here and close
        // the overlay.
        View background = new View(getContext());
        addView(background);
        background.setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        background.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                allProductsViewListener.closed();
            }
        });

        recyclerView = new RecyclerView(getContext());
        addView(recyclerView);
        // On tablets the list is a full-height column as wide as its cards. Otherwise it is
        // full-width and as tall as its content. In both cases it is pinned to the right edge.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        LayoutParams layoutParams = new LayoutParams(isTablet ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT, isTablet ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setBackgroundColor(Color.parseColor("#ffffff"));

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sorts by category declaration order, then by UPC ignoring case. Example: a Lip product
     * (index 1) against a Blush product (index 3) gives 1 - 3 = -2, so Lip sorts first.
     */
    public void setCurrentProducts(ArrayList<MFEMakeupCMSProduct> allProducts, MFEMakeupCMSLook look) {

        // Sort products
        Collections.sort(allProducts, new Comparator<MFEMakeupCMSProduct>() {
            @Override
            public int compare(MFEMakeupCMSProduct o1, MFEMakeupCMSProduct o2) {

                ArrayList<MFEMakeupProductCategory> categories = new ArrayList<>(Arrays.asList(MFEMakeupProductCategory.values()));

                if (o1.category == o2.category) {
                    // Within one category, "abc" comes before "ABD" because case is ignored.
                    return o1.upc.compareToIgnoreCase(o2.upc);
                } else {
                    return categories.indexOf(o1.category) - categories.indexOf(o2.category);
                }

            }
        });

        this.allProducts = allProducts;

        currentLook = look;
        // Any non-null look hides remove buttons on all rows; passing null shows them.
        hideDeleteButtons = currentLook != null;
        // A full refresh is needed because the whole list may differ; the view then scrolls back
        // to the header.
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);

    }

    /**
     * Joins UPCs in the current sorted order, so products a, b, c give "a,b,c". With no products
     * the result has no characters.
     */
    public String getCommaSeparatedUpcs() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < allProducts.size(); i++) {
            buffer.append(allProducts.get(i).upc);

            if (i != allProducts.size() - 1) {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }

    public MFEMakeupCMSLook getCurrentLook() {
        return currentLook;
    }

    /**
     * Row 0 is the header, and row n shows allProducts.get(n - 1). Every list index is therefore
     * the adapter position minus one.
     */
    public class ProductCardAdapter extends RecyclerView.Adapter<ProductCardAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            // There is only one view type, so the viewType argument is not used.
            View v = new ProductsListProductCard(getContext());

            boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

            // Tablets give each card a fixed width from resources; phones stretch cards to full
            // width.
            v.setLayoutParams(new LinearLayout.LayoutParams(isTablet ? (int) getResources().getDimension(R.dimen.all_products_product_card_width) : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(v);

        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
            // The header row is a card switched into header mode and gets no remove handler.
            if (i == 0) {
                ((ProductsListProductCard)viewHolder.view).setToHeader();
            } else {
                final MFEMakeupCMSProduct product = allProducts.get(i-1);
                ((ProductsListProductCard)viewHolder.view).setContent(product);
                // The handler reads the row's position at tap time, so a tap before the list
                // rebinds still removes the product shown, and a removed row does nothing.
                viewHolder.delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = viewHolder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Maps the adapter row back to a list index; for example, row 3 is
                        // allProducts index 2. The listener is told before the product leaves the
                        // list.
                        allProductsViewListener.productRemoved(allProducts.get(position-1));
                        allProducts.remove(position-1);
                        // Emptying the list closes the overlay, but the row removal below is still
                        // notified.
                        if (allProducts.isEmpty()) {
                            allProductsViewListener.closed();
                        }
                        notifyItemRemoved(position);
                        // Rebinds rows from the removed position onward; getItemCount already
                        // reflects the shorter list here.
                        notifyItemRangeChanged(position, getItemCount());
                    }
                });
                // Visibility is set on every bind because holders are recycled between rows with
                // different settings.
                if (hideDeleteButtons) {
                    viewHolder.delete.setVisibility(GONE);
                } else {
                    viewHolder.delete.setVisibility(VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the header, so even an empty list shows one row.
            return allProducts.size() + 1;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView delete;

            ViewHolder(View view) {
                super(view);
                this.view = view;
                // The remove button is looked up by id inside the card view.
                delete = this.view.findViewById(R.id.product_remove_button);
            }

        }
    }

}
