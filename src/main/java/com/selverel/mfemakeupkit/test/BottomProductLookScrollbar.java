/*
 * Shows a horizontal, snapping strip of either product swatches or look thumbnails, and reports
 * whichever item sits under the centre card. The adapter pads the data with one empty view at each
 * end, so an adapter position is always the data index plus one. While the strip scrolls, the item
 * crossing the centre slot is widened to the card's width and the others shrink back to square
 * swatches; each newly centred item is pushed to bottomProductCard and to the SelectionCallback.
 * After either setter runs, only one of makeupProducts and makeupLooks is non-null, and branches
 * that test makeupLooks choose the list from it. The sizing fields come from the card's laid-out
 * size, so they are zero until the posted runnable or setupSwatchSizing runs.
 */
package com.selverel.mfemakeupkit.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLook;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSProduct;

import java.util.ArrayList;

public class BottomProductLookScrollbar extends RelativeLayout {

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ProductAdapter adapter;
    private ArrayList<MFEMakeupCMSProduct> makeupProducts = new ArrayList<>();
    private ArrayList<MFEMakeupCMSLook> makeupLooks = new ArrayList<>();
    /**
     * Display width in pixels, read once in init; the centre slot is computed from it and compared
     * with on-screen x positions, so the strip is assumed to span the screen from x = 0.
     */
    private int screenWidth;
    /**
     * Width given to the centred item; it equals the card's width so the swatch lines up under the
     * card.
     */
    private int centerProductWidth;
    /**
     * Side length of an unselected square swatch, 70% of the card height (for example, card height
     * 100 gives 70).
     */
    private int swatchWidthHeight;
    /**
     * 15% of the card height (for example, 15); each item gets half of it as its left and right
     * margins and all of it as its top and bottom margins, so one item step is swatchWidthHeight +
     * swatchSpacing.
     */
    private int swatchSpacing;
    /**
     * Adapter position of the centred item, which is the data index + 1; starting at 1 means the
     * first real item.
     */
    private int currentMiddle = 1;

    private BottomProductCard bottomProductCard;

    private SelectionCallback selectionCallback;

    /**
     * Becomes true once analytics fire for a stop and false again when dragging or settling
     * starts, so a scroll that comes to rest fires one analytics call even if IDLE is reported
     * again.
     */
    private boolean analyticsScrollSettling = false;

    /**
     * Implemented by the host screen; this view calls it on centring, on taps of the centred
     * swatch and when scrolling stops.
     */
    public interface SelectionCallback {
        // set from recyclerView center item
        void productSelected(MFEMakeupCMSProduct product, boolean simulateRecordVideo);
        void lookSelected( MFEMakeupCMSLook look );

        // set from product info row location
        void productRemoved(MFEMakeupCMSProduct product);

        // analytics
        void fireProductChangedAnalytics(MFEMakeupCMSProduct product);
        void fireLookChangedAnalytics( MFEMakeupCMSLook look );
    }

    public BottomProductLookScrollbar(@NonNull Context context) {
        super(context);
        // The layout manager and adapter must exist before init, because init attaches both to the
        // RecyclerView.
        linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        adapter = new ProductAdapter();
        init();
    }

    public BottomProductLookScrollbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        adapter = new ProductAdapter();
        init();
    }

    public BottomProductLookScrollbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        adapter = new ProductAdapter();
        init();
    }

    private void init() {
        // Inflating with attachToRoot true puts the layout's children under this view, so
        // findViewById below finds the recycler view and the card inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.bottom_product_scrollbar, this, true);
        setBackgroundColor(Color.WHITE);

        // The context must be an Activity, because the window manager is reached through a cast to
        // Activity.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        recyclerView = findViewById(R.id.bottom_recycler_view);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // The snap helper brings the item nearest the strip's centre to rest at the centre after a
        // fling or drag.
        new LinearSnapHelper().attachToRecyclerView(recyclerView);

        bottomProductCard = findViewById(R.id.bottom_product_card);
        // Posting defers the reads until the card has been laid out; before that its width and
        // height are 0, so all three sizes stay 0.
        bottomProductCard.post(new Runnable() {
            @Override
            public void run() {
                centerProductWidth = bottomProductCard.getWidth();
                swatchWidthHeight = (int) (0.7f*bottomProductCard.getHeight());
                swatchSpacing = (int) (0.15f*bottomProductCard.getHeight());
            }
        });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch(newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:

                        // fire analytics
                        if( ! analyticsScrollSettling) {
                            analyticsScrollSettling = true;
                            if( makeupProducts != null ) {
                                // currentMiddle - 1 turns the centred adapter position into a data
                                // index; makeupProducts is null only in look mode, so the else
                                // branch handles looks.
                                selectionCallback.fireProductChangedAnalytics(makeupProducts.get(currentMiddle - 1));
                            } else if( makeupLooks != null ) {
                                selectionCallback.fireLookChangedAnalytics(makeupLooks.get(currentMiddle - 1));
                            }
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        analyticsScrollSettling = false;
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                // Bounds of the centre slot on screen; for example, a screen 1080 wide and a card
                // 400 wide give centerLeft 340 and centerRight 740.
                int centerRight = (screenWidth/2) + centerProductWidth/2;
                int centerLeft = (screenWidth/2) - centerProductWidth/2;
                int centerProductPosition = -1;
                for ( int position = firstVisiblePosition; position <= lastVisiblePosition; position++ ) {
                    View currView = linearLayoutManager.findViewByPosition(position);
                    int[] xy = new int[2];
                    currView.getLocationOnScreen(xy);
                    int leftSide = xy[0];
                    // After setting the scale type (views starting left of the slot pin their
                    // image to the start, the others to the end), a view is selected in one of
                    // three cases. The first is a swatch-sized view whose right edge has passed
                    // centerLeft while moving left, or whose left edge has passed centerRight
                    // while moving right. The second is the first real item (position 1) still
                    // right of centerLeft while moving left. The third is the last real item still
                    // left of centerRight while moving right. For example, a 70-wide swatch
                    // spanning 300..370 with dx < 0 and centerLeft 340 is selected.
                    int rightSide = xy[0] + currView.getWidth();

                    // attempt to center all images in the view without tricky math
                    if (leftSide < centerLeft) {
                        ((ImageView) currView).setScaleType(ImageView.ScaleType.FIT_START);
                    } else {
                        ((ImageView) currView).setScaleType(ImageView.ScaleType.FIT_END);
                    }

                    // check whether this view has reached the center and should be selected
                    if ( currView.getLayoutParams().width == swatchWidthHeight &&
                            ((dx < 0 && rightSide > centerLeft && leftSide < centerLeft) || // moving left
                                    (dx > 0 && leftSide < centerRight && rightSide > centerRight)) || // moving right
                            ( dx < 0 && position == 1 && leftSide > centerLeft ) || // on first real item and it's not simulated center and moving left
                            dx > 0 && position == (( makeupLooks != null ) ? makeupLooks.size() : makeupProducts.size()) && rightSide < centerRight) { // real last item and it's not the center

                        // tell any other view we've selected this index
                        indexSelected( position - 1 ); // -1 to account for simulated products on either end of the array list

                        // set the index that's currently in the "selected" spot so we know which
                        // views to resize when scrolling. It's the same index that we just selected,
                        // but +1 due to the offset
                        currentMiddle = position;
                        // The break keeps the first match only, so at most one view is treated as
                        // centred per scroll event.
                        centerProductPosition = position;
                        break;
                    }
                }

                // When no view crossed the slot on this event, sizes are left as they were and the
                // current selection stands.
                if (centerProductPosition == -1) return;

                // resize all visible views
                for ( int position = firstVisiblePosition; position <= lastVisiblePosition; position++ ) {
                    // don't resize the first or last view, those are simulated
                    if (!isFirstOrLastPaddingView(position)) {
                        // The centred view grows to the card width and every other visible real
                        // view returns to swatch width; the two padding views keep the width they
                        // were bound with.
                        if (position == centerProductPosition) {
                            setViewWidth(linearLayoutManager.findViewByPosition(position), centerProductWidth);
                        } else {
                            setViewWidth(linearLayoutManager.findViewByPosition(position), swatchWidthHeight);
                        }
                    }
                }

            }
        });

    }

    /**
     * Scroll-stop analytics and taps on the centred swatch call this callback without a null
     * check, so it should be set before the user can scroll or tap; indexSelected skips it while
     * it is null.
     */
    public void setSelectionCallback( SelectionCallback selectionCallback ) {
        this.selectionCallback = selectionCallback;
    }

    /**
     * Switches to product mode by nulling the looks, rebinds, then centres the product whose upc
     * matches selected, taking the first match. With no match or no selection it centres the
     * middle item; for example, 5 products start at index 2. The list must not be empty, since
     * indexSelected reads the chosen index.
     */
    public void setAvailableProducts(ArrayList<MFEMakeupCMSProduct> products, MFEMakeupCMSProduct selected) {
        makeupLooks = null;
        makeupProducts = products;
        bottomProductCard.showLookInfo(false);
        adapter.notifyDataSetChanged();
        int startingIndex = makeupProducts.size()/2;
        if( selected != null ) {
            // set selected product
            for (int i = 0; i < products.size(); i++) {
                if( products.get(i).upc.equals(selected.upc) ) {
                    startingIndex = i;
                    break;
                }
            }
        }
        setInitialScroll(startingIndex);
    }

    /**
     * Switches to look mode by nulling the products, then centres either the middle look (for
     * example, index 2 of 5) or the first one; the list must not be empty.
     */
    public void setAvailableLooks(ArrayList<MFEMakeupCMSLook> looks, boolean centerCurrentLook) {
        makeupLooks = looks;
        makeupProducts = null;
        bottomProductCard.showLookInfo(true);
        adapter.notifyDataSetChanged();
        if (centerCurrentLook) {
            setInitialScroll(makeupLooks.size()/2);
        } else {
            // start at beginning of looks
            setInitialScroll(0);
        }
    }

    /**
     * Recomputes the same three sizes as the runnable posted in init, from the card's current
     * size; views that are already bound keep their old layout params until they are rebound or
     * resized by scrolling.
     */
    public void setupSwatchSizing() {
        centerProductWidth = bottomProductCard.getWidth();
        swatchWidthHeight = (int) (0.7f*bottomProductCard.getHeight());
        swatchSpacing = (int) (0.15f*bottomProductCard.getHeight());
    }

    public void deselectProductCard() { bottomProductCard.setApplied( false ); }

    /**
     * Works in product mode only, since it reads makeupProducts. The product is found with
     * indexOf, that is by equals, unlike the upc match in setAvailableProducts; when it is absent
     * or null, the middle item is centred.
     */
    public void jumpToProduct(MFEMakeupCMSProduct product) {
        int startingIndex = makeupProducts.size()/2;
        if( product != null ) {
            // set selected product
            int index = makeupProducts.indexOf(product);
            if( index != -1 ) {
                startingIndex = index;
            }
        }
        setInitialScroll(startingIndex);
    }

    /**
     * The offset places the item's left margin so that its image starts at centerLeft; for
     * example, 1080/2 - 400/2 - 30/2 = 325, plus a left margin of 15, gives 340. The selection is
     * then reported at once, without waiting for a scroll event.
     */
    private void setInitialScroll(int index) {
        // +1 skips the simulated padding view at the start of the list
        linearLayoutManager.scrollToPositionWithOffset( index + 1,
                (screenWidth/2) - (centerProductWidth/2) - (swatchSpacing/2) );
        currentMiddle = index + 1;
        indexSelected( index );
    }

    /**
     * Takes a data index, not an adapter position. It notifies the callback, with
     * simulateRecordVideo false for products, only when a callback is set, and it always updates
     * the card's content.
     */
    private void indexSelected(int index) {
        if( selectionCallback != null ) {

            // only call the correct selection method depending on type
            if( makeupLooks != null ) {
                selectionCallback.lookSelected(makeupLooks.get(index));
            } else {
                selectionCallback.productSelected(makeupProducts.get(index), false);
            }
        }

        if( makeupLooks != null ) {
            bottomProductCard.setContent(makeupLooks.get(index));
        } else {
            bottomProductCard.setContent(makeupProducts.get(index));
        }
    }

    /**
     * Writing into the existing params and setting them back triggers a new layout pass for this
     * view.
     */
    private void setViewWidth(View currView, int width) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) currView.getLayoutParams();
        params.width = width;
        currView.setLayoutParams(params);
    }

    /**
     * Adapter positions 0 and size + 1 hold the empty padding views that sit on either side of the
     * data items.
     */
    private boolean isFirstOrLastPaddingView(int index) {
        if( makeupLooks != null ) {
            return index == 0 ||
                    index == makeupLooks.size()+1;
        } else {
            return index == 0 ||
                    index == makeupProducts.size()+1;
        }

    }

    public void setupCardBottomBarForLook(ArrayList<MFEMakeupCMSProduct> makeupProductsInLook) {
        bottomProductCard.setupBottomBarForLook(makeupProductsInLook);
    }

    public void onTranslationsChanged(){
        bottomProductCard.onTranslationsChanged();
    }

    /**
     * Binds adapter positions to ImageViews: the two ends are transparent spacers, and every other
     * position shows the item at position - 1.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView view;
            ViewHolder(ImageView view) {
                super(view);
                this.view = view;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A padding view is cleared and sized to screenWidth/2 - centerProductWidth/2 +
            // swatchWidthHeight - swatchSpacing wide and has no margins; for example, 1080, 400,
            // 70 and 15 give 395.
            if (isFirstOrLastPaddingView(position)) {
                holder.view.setBackgroundColor(Color.TRANSPARENT);
                holder.view.setImageDrawable(null);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        screenWidth/2 - centerProductWidth/2 + swatchWidthHeight - swatchSpacing
                        , swatchWidthHeight);
                holder.view.setLayoutParams(params);

            } else {
                if( makeupLooks != null ) {
                    // The thumbnail is replaced by its squared version and stored back on the
                    // look, so later binds square the already squared bitmap.
                    if( makeupLooks.get(position-1).thumbnail != null ) {
                        makeupLooks.get(position-1).thumbnail = Utils.bitmapToSquare(makeupLooks.get(position-1).thumbnail);
                    }
                    holder.view.setImageBitmap(makeupLooks.get(position-1).thumbnail);
                } else {
                    // A product swatch uses the colour of its first shade as the background and a
                    // texture image chosen for the product on top.
                    holder.view.setBackgroundColor(Utils.colorOpaqueNoWhite(makeupProducts.get(position - 1).shades.get(0).maskLayer.product.color));
                    holder.view.setImageResource(Utils.getSwatchTexture(makeupProducts.get(position - 1)));
                }

                int childViewWidth = swatchWidthHeight;
                // A view bound at the current centre position gets the wide size, so recycled
                // views match the current selection without waiting for a scroll event.
                if ( position == currentMiddle ) {
                    childViewWidth = centerProductWidth;
                }

                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(childViewWidth, swatchWidthHeight);
                params.setMargins(swatchSpacing/2, swatchSpacing, swatchSpacing/2, swatchSpacing);
                holder.view.setLayoutParams(params);
            }
        }

        @Override
        public int getItemCount() {
            // pad the count by 2 because we add empty space to each
            // side so that our views can freely shrink and expand but they
            // never actually move
            return ( makeupLooks != null ) ? makeupLooks.size() + 2 :
                    makeupProducts.size() + 2;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each holder is a bare ImageView, and its click listener is attached once; the
            // position is looked up at click time, so it stays right after recycling.
            ImageView view = new ImageView(getContext());
            view.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View view) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    int thatPosition = recyclerView.getChildAdapterPosition(view);

                    // Any width other than the centre width means the view is not centred, so the
                    // strip scrolls by one item step per position of distance; for example, a
                    // target 2 positions right with swatch 70 and spacing 15 scrolls 170 px.
                    if (params.width != centerProductWidth) {
                        // not center, scroll it to the center
                        recyclerView.smoothScrollBy((thatPosition - currentMiddle) * (swatchWidthHeight + swatchSpacing), 0);
                    } else {
                        // A tap on the centred swatch toggles whether the product is applied,
                        // reporting removal or selection with simulateRecordVideo true; in look
                        // mode the tap does nothing.
                        if( makeupLooks == null ) {
                            // don't do anything with product selection for looks
                            if( bottomProductCard.isApplied() ) {
                                bottomProductCard.setApplied(false);
                                selectionCallback.productRemoved(makeupProducts.get(thatPosition - 1));
                            } else {
                                bottomProductCard.setApplied(true);
                                selectionCallback.productSelected(makeupProducts.get(thatPosition - 1), true);
                            }
                        }
                    }
                }
            });
            return new ViewHolder(view);
        }
    }
}
