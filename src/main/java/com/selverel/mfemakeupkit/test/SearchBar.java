package com.selverel.mfemakeupkit.test;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * this class houses a "search box" icon, which when pressed, opens up a text search field.
 * when this is opened, the underlying keyboard is also opened, as well as a button to
 * dismiss the keyboard. the SearchListener is notified when the search starts, when the
 * search text changes and when the search ends.
 */
public class SearchBar extends FrameLayout {
    /**
     * Stays null until setDismissKeyboardClickableView is called. Once set, the layout listener in
     * init shows it only while the keyboard appears to be open.
     */
    View dismissKeyboardClickableView;

    public interface SearchListener {
        void startSearch();
        void updateSearch(String searchText);
        void endSearch();
    }

    private SearchListener listener;

    public SearchBar(@NonNull Context context) {
        super(context);
        init();
    }

    public SearchBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setSearchListener(SearchListener searchListener) {
        this.listener = searchListener;
    }

    public void setDismissKeyboardClickableView(View dismissKeyboardClickableView) {
        this.dismissKeyboardClickableView = dismissKeyboardClickableView;
        dismissKeyboardClickableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        });
    }

    /**
     * call this function from the parent of this class, in order to wire up a click
     * event to exiting the search. this function will return "true" if it handles
     * the exiting of search, and "false" if there is no search window open.
     *
     * @return whether a click event was handled
     */
    public boolean exitSearch() {
        // An open search is marked by search_container being on screen. Exiting reuses the exit
        // button's click handler, so clearing, hiding the keyboard and notifying the listener all
        // stay in one place.
        if (findViewById(R.id.search_container).isShown()) {
            findViewById(R.id.search_exit).performClick();
            return true;
        }
        return false;
    }
    
    public void onTranslationsChanged() {
        ((EditText)findViewById(R.id.search_edit_text)).setHint(TranslatableStrings.Strings.SearchForProducts.value);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.search_bar, this, true);

        ((EditText)findViewById(R.id.search_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on every edit, including the setText("") done by the exit button.
                listener.updateSearch(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        findViewById(R.id.search_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.search_edit_text)).setText("");
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                listener.updateSearch("");
                findViewById(R.id.grey_padding_search).setVisibility(GONE);
                findViewById(R.id.search_container).setVisibility(GONE);

                listener.endSearch();
            }
        });

        findViewById(R.id.search_start).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.grey_padding_search).setVisibility(VISIBLE);
                // The container is made visible before focus is requested, so the edit text is on
                // screen when it takes focus.
                findViewById(R.id.search_container).setVisibility(VISIBLE);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                findViewById(R.id.search_edit_text).requestFocus();

                listener.startSearch();
            }
        });

        // Runs on every layout pass of the view tree, including those caused by the keyboard
        // opening or closing.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (dismissKeyboardClickableView == null) {
                    return;
                }
                
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                dismissKeyboardClickableView.getWindowVisibleDisplayFrame(r);

                // The part of the root view below the visible frame is the covered part. With a
                // 2000 px root and a visible bottom of 1200, the difference is 800. That is above
                // 300 (15%), so the view is shown. A difference of 120 would hide it.
                int heightDiff = dismissKeyboardClickableView.getRootView().getHeight() - r.bottom;
                if (heightDiff > dismissKeyboardClickableView.getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard...
                    dismissKeyboardClickableView.setVisibility(VISIBLE);
                } else {
                    dismissKeyboardClickableView.setVisibility(GONE);
                }
            }
        });
    }
}
