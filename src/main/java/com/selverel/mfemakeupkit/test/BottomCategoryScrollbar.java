/*
 * A horizontal category picker built on a RecyclerView with a LinearSnapHelper, padded by half the
 * screen width on each side so any item can reach the screen centre. When scrolling comes to rest,
 * every known item view is reset to the unselected style and the one spanning the horizontal
 * screen centre is highlighted; if it differs from the last recorded selection, the listener is
 * told. With looks included, adapter position 0 is a "looks" entry and every category sits one
 * position later. setAvailableCategories and reset post their snapping work so it runs after
 * layout, when item views exist.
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

import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.util.ArrayList;

public class BottomCategoryScrollbar extends FrameLayout  {
    public interface CategoryChangedListener {
        /**
         * category is null and isLooks true for the looks entry; last is true when some item had
         * already been selected before this one, and is always true for the looks entry.
         */
        void categoryChanged(MFEMakeupProductCategory category,boolean isLooks,  boolean last);
    }

    private CategoryChangedListener listener;

    public void setCategoryChangedListener(CategoryChangedListener listener) {
        this.listener = listener;
    }

    public BottomCategoryScrollbar(@NonNull Context context) {
        super(context);
        init();
    }

    public BottomCategoryScrollbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomCategoryScrollbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private RecyclerView recyclerView;
    /**
     * Field initializers run after the super constructor and before init(), so the layout manager
     * and adapter already exist when init() wires them in.
     */
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    private CategoryAdapter adapter = new CategoryAdapter();
    /**
     * Replaced by the caller's list itself in setAvailableCategories.
     */
    ArrayList<MFEMakeupProductCategory> categoryList = new ArrayList<>();
    /**
     * When true, adapter position p maps to categoryList index p - 1, and position 0 is the looks
     * entry.
     */
    boolean includeLooks = false;
    int screenWidth;
    MFEMakeupProductCategory previousCategory;
    private SnapHelper snapHelper;
    /**
     * Every TextView the adapter has created, so all of them, recycled or not, can be restored to
     * the unselected style.
     */
    private ArrayList<TextView> textViews = new ArrayList<>();
    boolean previousIsLooks = false;

    /**
     * Reports whether adjPosition is the item recorded last time, then records it. Example:
     * includeLooks true and adjPosition 3 compares and stores categoryList.get(2); adjPosition 0
     * returns previousIsLooks and switches the record to the looks entry.
     */
    private boolean isThePreviousCategoryAndUpdate(int adjPosition) {
        boolean valueToReturn;
        if (includeLooks && adjPosition == 0) {
            valueToReturn = previousIsLooks;

            previousIsLooks = true;
            previousCategory = null;
        } else {
            // Reference comparison, which is equality for the enum constants.
            valueToReturn = previousCategory == categoryList.get(adjPosition - (includeLooks?1:0));
            previousCategory = categoryList.get(adjPosition - (includeLooks?1:0));
            previousIsLooks = false;
        }

        return valueToReturn;
    }

    private void init() {
        recyclerView = new RecyclerView(getContext());
        addView(recyclerView);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        recyclerView.setClipToPadding(false);
        // Example: screenWidth 1080 gives 540 px on each side, so even the first and last items
        // can be centred; clipToPadding false keeps items drawn inside that padding.
        recyclerView.setPadding(screenWidth / 2, 0, screenWidth / 2, 0);

        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only runs once motion, including the snap, has fully stopped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    for (TextView textView : BottomCategoryScrollbar.this.textViews) {
                        textView.setTextColor(Color.parseColor("#666666"));
                        textView.setTypeface(Typeface.DEFAULT);
                        // Index 3 is the bottom compound drawable, which the inflated layout must
                        // define.
                        textView.getCompoundDrawables()[3].setAlpha(0);
                    }
                    // Positions without a laid-out view return null and are skipped.
                    for (int i = 0; i < categoryList.size() + (includeLooks?1:0); i++) {
                        TextView itemView = (TextView) linearLayoutManager.findViewByPosition(i);
                        if (itemView != null) {
                            int loc[] = new int[2];
                            itemView.getLocationOnScreen(loc);
                            // Strict test against the centre. Example: width 1080, centre 540; an
                            // item at x 480 with width 120 spans 480 to 600 and is selected, but
                            // one starting exactly at 540 is not.
                            if (loc[0] < screenWidth / 2 && loc[0] + itemView.getWidth() > screenWidth / 2) {
                                itemView.setTextColor(Color.parseColor("#000000"));
                                itemView.setTypeface(Typeface.DEFAULT_BOLD);
                                itemView.getCompoundDrawables()[3].setAlpha(255);
                                // Read before the update below, so it is false only for the very
                                // first selection.
                                boolean last = previousCategory != null || previousIsLooks;
                                if (!isThePreviousCategoryAndUpdate(i)) {
                                    if (includeLooks && i == 0) {
                                        listener.categoryChanged(null, true,true);
                                    } else {
                                        listener.categoryChanged(categoryList.get(i - (includeLooks?1:0)),false, last);
                                    }
                                }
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
     * Rebinds the texts, then nudges by 1 px so scrolling settles again and the idle handler
     * re-highlights whichever item is centred at the new text widths.
     */
    public void onTranslationsChanged() {
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollBy(1,0);
    }

    /**
     * The list is not copied. The posted runnable waits for layout: with looks, it snaps position
     * 1, the first category, to the centre; without, a 1 px nudge makes the idle handler select
     * what is centred.
     */
    public void setAvailableCategories(ArrayList<MFEMakeupProductCategory> array, boolean includesLooks) {
        includeLooks = includesLooks;
        categoryList = array;
        adapter.notifyDataSetChanged();
        // Move to the right spot...
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (includeLooks) {
                    View itemView = linearLayoutManager.findViewByPosition(1);
                    if (itemView != null) {
                        // For a LinearSnapHelper this is the x and y distance that would bring the
                        // view's centre to the centre of the RecyclerView.
                        int[] result = snapHelper.calculateDistanceToFinalSnap(linearLayoutManager, itemView);
                        if (result[0] != 0) {
                            recyclerView.smoothScrollBy(result[0], 0);

                        }
                    }
                } else {
                    recyclerView.smoothScrollBy(1,0);
                }
            }
        });
    }

    /**
     * Returns false and does nothing when the recorded category is already the first in the list.
     * A null record (nothing chosen yet, or looks chosen) gives index -1, so it scrolls.
     */
    public boolean reset() {
        final int scrollTo = includeLooks?1:0;
        if (categoryList.indexOf(previousCategory) == 0) {
            return false;
        }
        // This jump only brings the item on screen; the posted runnable then centres it with a
        // smooth snap.
        linearLayoutManager.scrollToPosition(scrollTo);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View itemView = linearLayoutManager.findViewByPosition(scrollTo);
                if (itemView != null) {
                    int[] result = snapHelper.calculateDistanceToFinalSnap(linearLayoutManager, itemView);
                    if (result[0] != 0) {
                        recyclerView.smoothScrollBy(result[0], 0);

                    }
                }
            }
        });

        return true;
    }

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(TextView v) {
                super(v);
                view = v;
            }
            TextView view;
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (includeLooks && position == 0) {
                holder.view.setText(TranslatableStrings.Strings.MakeupCategoryLooks.value);
            } else {
                holder.view.setText(Utils.getMakeupCategoryString(categoryList.get(position-(includeLooks?1:0))));
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the looks entry.
            return categoryList.size() + (includeLooks?1:0);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The layout's root must be a TextView.
            TextView view = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.bottom_category_text_view, viewGroup, false);
            view.setTextColor(Color.parseColor("#666666"));
            view.setTypeface(Typeface.DEFAULT);
            view.getCompoundDrawables()[3].setAlpha(0);
            textViews.add(view);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int loc[] = new int[2];
                    view.getLocationOnScreen(loc);
                    // Scrolls the tapped view's centre to the screen centre. Example: width 1080,
                    // view at x 700 with width 100 gives 700 - 540 + 50 = 210 px to the right; the
                    // idle handler then selects it.
                    recyclerView.smoothScrollBy(loc[0] - screenWidth / 2 + view.getWidth() / 2, 0);
                }
            });
            return new ViewHolder(view);
        }
    }
}
