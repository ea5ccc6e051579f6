/*
 * Shows a horizontal, snapping list of the placement styles for one product category and reports
 * which style ends up centred on screen. setAvailablePlacementsStyles loads the styles of a
 * category from Settings.PlacementsStyles and scrolls to that category's remembered style. When
 * scrolling stops, the scroll listener highlights the item across the screen centre and passes it
 * to the SelectionCallback. The chosen style per category is kept in currentPlacementsStyles,
 * which looks can preset through updateCurrentPlacementsStyles and reset clears.
 */
package com.selverel.mfemakeupkit.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLook;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLookProduct;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scrolling bar that shows placement styles (style sets) that are available for the product.
 *
 * For example, if there is a Mascara product that comes with the 4 following styles:
 * Long, Thicker, Natural and Bold, this scrollbar would display all of these options.
 * If a category has only a single style, then the scrollbar is hidden.
 */
public class TopPlacementStyleScrollbar extends FrameLayout {
    /**
     * Called without a null check when the centred style changes, so it must be set before the
     * user can scroll.
     */
    private SelectionCallback selectionCallback;

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    private PlacementStyleAdapter adapter = new PlacementStyleAdapter();
    private SnapHelper snapHelper;
    /**
     * Full display width in pixels; it sets the side padding and the centre line used to decide
     * which item is selected.
     */
    int screenWidth;

    /**
     * Remembers the selected style for each category, so returning to a category restores its
     * previous choice.
     */
    private HashMap<MFEMakeupProductCategory, PlacementStyle> currentPlacementsStyles = new HashMap<>();

    /**
     * Styles of the category now shown; the adapter reads it directly, so notifyDataSetChanged
     * must follow each reassignment.
     */
    ArrayList<PlacementStyle> placementStyleArray = new ArrayList<>();
    /**
     * Position that last snapped to the centre; a repeated snap onto the same position sends no
     * callback.
     */
    int previousSnapPosition = -1;

    public interface SelectionCallback {
        /**
         * Called when a new placement style is chosen by the live update scrollbar
         * (TopPlacementStyleScrollbar).
         */
        void placementStyleSelected(PlacementStyle placementStyle);
    }

    public TopPlacementStyleScrollbar(Context context) {
        super(context);
        init();
    }

    public TopPlacementStyleScrollbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopPlacementStyleScrollbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setSelectionCallback(SelectionCallback selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    private void init() {
        recyclerView = new RecyclerView(getContext());
        addView(recyclerView);

        // The context is cast to Activity to read the display size, so this view can only be
        // created inside an Activity.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        recyclerView.setClipToPadding(false);
        // Half the screen width of padding on each side, with clipping off, lets the first and
        // last items reach the centre; on a 1080 px screen each side gets 540 px.
        recyclerView.setPadding(screenWidth / 2, 0, screenWidth / 2, 0);

        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Selection is evaluated only once scrolling, including the snap, has fully
                // stopped.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    for (int i = 0; i < placementStyleArray.size(); i++) {
                        TextView view = (TextView)linearLayoutManager.findViewByPosition(i);

                        if(view != null) {
                            int[] location = new int[2];
                            view.getLocationOnScreen(location);

                            // An item counts as centred when it straddles the screen midpoint;
                            // with screenWidth 1080 an item at x 480 with width 150 spans 480 to
                            // 630 and contains 540.
                            if(location[0] < screenWidth / 2
                                    && (location[0] + view.getWidth()) > screenWidth / 2) {
                                view.setTextColor(Color.parseColor("#ffffff"));
                                view.setTypeface(Typeface.DEFAULT_BOLD);
                                // Index 3 of the compound drawables is the bottom one, shown fully
                                // here and hidden on unselected items.
                                view.getCompoundDrawables()[3].setAlpha(255);

                                if(i != previousSnapPosition) {
                                    previousSnapPosition = i;

                                    PlacementStyle placementStyle = placementStyleArray.get(i);
                                    // Compares by reference, which holds because every style
                                    // instance comes from Settings.PlacementsStyles; the callback
                                    // only fires when the centred style differs from the stored
                                    // one.
                                    if(currentPlacementsStyles.get(placementStyle.category) != placementStyle) { // if the currentPlacements doesn't equal the to-snap placement, then update it
                                        currentPlacementsStyles.put(placementStyle.category, placementStyle);
                                        selectionCallback.placementStyleSelected(placementStyle);
                                    }
                                }
                            } else {
                                view.setTextColor(Color.parseColor("#7fffffff"));
                                view.setTypeface(Typeface.DEFAULT);
                                view.getCompoundDrawables()[3].setAlpha(0);
                            }
                        }
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebinds the text in the new language, then nudges the list by 1 px so scrolling ends in the
     * idle state and the highlight is applied again.
     */
    public void onTranslationsChanged() {
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollBy(1, 0);
    }

    /**
     * set the available placements styles for a given category. This is useful when wanting to
     * show or hide the live update menu accordingly.
     */
    public void setAvailablePlacementsStyles(MFEMakeupProductCategory category) {
        // unselect current placement styles
        for (int i = 0; i < placementStyleArray.size(); i++) {
            TextView view = (TextView)linearLayoutManager.findViewByPosition(i);
            if (view != null) {
                view.setTextColor(Color.parseColor("#7fffffff"));
                view.setTypeface(Typeface.DEFAULT);
                view.getCompoundDrawables()[3].setAlpha(0);
            }
        }

        // re-assign the placements styles array based on the newly selected category
        placementStyleArray = new ArrayList<>();
        // Keeps the order of Settings.PlacementsStyles, which is sorted by display name.
        for(PlacementStyle placementStyle : Settings.PlacementsStyles) {
            if(placementStyle.category == category) {
                placementStyleArray.add(placementStyle);
            }
        }

        if (placementStyleArray.size() != 0) {
            // A category seen for the first time, or after reset, defaults to its first style; an
            // empty category stores nothing.
            if (currentPlacementsStyles.get(category) == null) {
                currentPlacementsStyles.put(category, placementStyleArray.get(0));
            }
        }

        // Hidden only when exactly one style exists; more than one, or none, keeps it visible.
        if (placementStyleArray.size() == 1) {
            recyclerView.setVisibility(GONE);
        } else {
            recyclerView.setVisibility(VISIBLE);
        }

        adapter.notifyDataSetChanged();

        // Position of the remembered style in the new list, which is where the list scrolls and
        // snaps.
        int indexScrollTo = placementStyleArray.indexOf(currentPlacementsStyles.get(category));

        linearLayoutManager.scrollToPosition(indexScrollTo);
        // Posted so it runs after layout, when the target view exists. scrollToPosition only
        // brings the item into view, and the snap distance then centres it. If the view is
        // missing or centred already, the 1 px nudge lets the snap and highlight logic run once
        // scrolling stops.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View snapView = linearLayoutManager.findViewByPosition(indexScrollTo);
                if(snapView != null) {
                    int[] smoothScrollTo = snapHelper.calculateDistanceToFinalSnap(linearLayoutManager, snapView);
                    recyclerView.smoothScrollBy(smoothScrollTo[0] != 0 ? smoothScrollTo[0] : 1, 0);
                } else {
                    recyclerView.smoothScrollBy(1, 0);
                }
            }
        });
    }

    /**
     * set the default placement styles for each product based upon the look's placement style
     */
    public void updateCurrentPlacementsStyles(MFEMakeupCMSLook look) {
        // Only records defaults; nothing scrolls until setAvailablePlacementsStyles is next called
        // for a category.
        for(MFEMakeupCMSLookProduct cmsLookProduct : look.cmsProducts) {
            for(PlacementStyle placementStyle : Settings.PlacementsStyles) {
                // A product matches a style by placement name and category; if several match, the
                // last one in the list wins.
                if(cmsLookProduct.placement != null && cmsLookProduct.placement.equals(placementStyle.lookCmsName) && cmsLookProduct.category == placementStyle.category) {
                    currentPlacementsStyles.put(cmsLookProduct.category, placementStyle);
                }
            }
        }
    }

    /**
     * get the current placements for the category
     */
    public PlacementStyle getCurrentPlacementStyle(MFEMakeupProductCategory category) {
        return currentPlacementsStyles.get(category);
    }

    public void reset() {
        // Forgets all choices, so each category next falls back to its first style.
        this.currentPlacementsStyles = new HashMap<>();
    }

    public class PlacementStyleAdapter extends RecyclerView.Adapter<PlacementStyleAdapter.ViewHolder> {

        @NonNull
        @Override
        public PlacementStyleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The inflated layout must be a TextView with a bottom compound drawable, because
            // every item reads index 3.
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.top_placement_style_text_view, viewGroup, false);
            view.setTextColor(Color.parseColor("#7fffffff"));
            view.setTypeface(Typeface.DEFAULT);
            // New items start in the unselected look; the scroll listener applies the highlight
            // once scrolling stops.
            view.getCompoundDrawables()[3].setAlpha(0);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);

                    // Scrolls by the distance from the item's centre to the screen centre; an item
                    // at x 700 with width 200 on a 1080 px screen gives 700 - 540 + 100 = 260 px.
                    recyclerView.smoothScrollBy(location[0] - (screenWidth / 2) + (view.getWidth() / 2), 0);
                }
            });

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PlacementStyleAdapter.ViewHolder viewHolder, int i) {
            // Only the text is bound, so the highlight of a reused view stays as it was until the
            // next idle scroll state resets it.
            viewHolder.view.setText(placementStyleArray.get(i).displayName.value);
        }

        @Override
        public int getItemCount() {
            return placementStyleArray.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView view;

            ViewHolder(TextView view) {
                super(view);
                this.view = view;
            }
        }
    }
}
