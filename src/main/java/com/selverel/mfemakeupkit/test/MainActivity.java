/*
 * Drives a makeup try-on screen: a makeup engine renders looks over a live camera feed or a picked
 * photo, and the scrollbars, search bar and panels feed choices into an applied-products manager
 * whose combined look is passed to the engine after each change. Category, placement/style, search
 * and language changes all lead into updateBottomProductScrollbar, which rebuilds the product or
 * look strip from the CMS data. A press on the photo layer takes a picture, or records up to ten
 * seconds of video if held past one second, and either result opens a share page. Many user
 * actions are also logged as analytics events.
 */
package com.selverel.mfemakeupkit.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selverel.mfemakeupkit.MFEMakeupEngine;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMS;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSException;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLook;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLookProduct;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSProduct;
import com.selverel.mfemakeupkit.data.MFEMakeupRenderingParameters;
import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.video.MFEVideoRecordingError;
import com.selverel.mfemakeupkit.widgets.MFEBeforeAfterMakeupView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

public class MainActivity extends AppCompatActivity
{

    /**
     * Shows the engine's output and, when enabled, a split before/after view; it is bound to the
     * engine in onCreate through setup(engine).
     */
    MFEBeforeAfterMakeupView makeupView;

    /**
     * Created once in onCreate for the US region. Each applied-product change ends with
     * setMakeupLook on it, and startRunningWithCamera or startRunningWithPhoto switches its input.
     */
    MFEMakeupEngine engine;

    /**
     * True while the bottom category bar has the looks entry selected;
     * updateBottomProductScrollbar then lists looks, with yourLook first, instead of products of
     * currentCategory.
     */
    private boolean isCurrentCategoryLooks = false;
    private boolean isBeforeAfterVisible = false;
    /**
     * True while the engine runs on the camera, false after a picked photo with a detected face is
     * shown. It decides whether the gallery button opens the picker directly and whether a short
     * press counts down for a camera picture.
     */
    private boolean isCurrentlyInLiveMode = true;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Latest text from the search bar. It starts empty so the first refresh lists everything, and
     * the delayed search analytics runnable reads it when it fires.
     */
    private String currentSearchString = "";
    /**
     * Together with the runnable below this debounces search analytics: each text change removes
     * the pending runnable and posts a new one, so an event is logged only after a one second
     * pause.
     */
    private Handler searchAnalyticsHandler;
    private Runnable searchAnalyticsRunnable;

    SearchBar searchBar;

    AllProductsView allProductsView;
    ImageView allProductsButton;

    ImageView languageButton;
    ListView languageListView;

    /**
     * Keeps the products applied per category and per placement; its getLook() is the look given
     * to the engine after product changes.
     */
    AppliedProductsManager appliedProductsManager;

    BottomCategoryScrollbar bottomCategoryScrollbar;
    TopPlacementStyleScrollbar topPlacementStyleScrollbar;
    BottomProductLookScrollbar bottomProductScrollbar;
    /**
     * These hold the last selections seen by the analytics callbacks; they are compared by
     * reference, so an event fires only when a different object is chosen.
     */
    private MFEMakeupProductCategory currentCategory;
    private MFEMakeupCMSLook currentLookSelected;
    private MFEMakeupCMSProduct currentProductSelected;

    /**
     * Touch layer over the preview that starts pictures and videos; it is GONE during split view,
     * so its touch listener gets no events then.
     */
    private View clickStealerPhoto;
    private ImageView countdownImg;

    /**
     * Fixed cache file names: each new capture overwrites the previous file, so only the latest
     * picture and video exist for sharing.
     */
    private static final String cached_image_file_name = "captured_image.jpg";
    private static final String cached_video_file_name = "captured_video.mp4";

    SoftInputAssist keyboardAssist;

    long timeOfLastAttractorInteraction;
    /**
     * Time of the last ACTION_DOWN on the photo layer; the release compares against it to tell a
     * tap (under 1000 ms) from a hold.
     */
    private long timeVideoRecordingStarted;
    /**
     * Ten-second recording timer set by recordVideoRunnable; a release cancels it, so its onFinish
     * does not call stopRecording after the release already did.
     */
    CountDownTimer videoTimer;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Created right after the content view is set, and paired with the onPause, onResume and
        // onDestroy calls below.
        keyboardAssist = new SoftInputAssist(this);

        RelativeLayout onboardingScreen = findViewById(R.id.onboarding_screen);
        // Any tap on the onboarding overlay removes it; nothing in this class shows it again.
        onboardingScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onboardingScreen.setVisibility(View.GONE);
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        searchAnalyticsHandler = new Handler();

        timeOfLastAttractorInteraction = SystemClock.elapsedRealtime();

        appliedProductsManager = new AppliedProductsManager();
        // Order matters here: the rendering parameters and resources are set before the makeup
        // view is bound to the engine, and the camera is only started later by onBrandSelected at
        // the end of onCreate.
        engine = new MFEMakeupEngine(this, MFEMakeupEngine.Region.US);


        engine.setMakeupRenderingParameters(new MFEMakeupRenderingParameters(false));
        engine.loadResources(this, null);

        makeupView = findViewById(R.id.main_makeup_view);
        // The view starts without the before side, matching isBeforeAfterVisible being false.
        makeupView.setBeforeViewVisible(false);
        makeupView.setDividerColor(Color.BLACK);
        makeupView.setup(engine);

        final ImageView beforeAfter = findViewById(R.id.before_after);
        clickStealerPhoto = findViewById(R.id.click_stealer_photo);
        // Toggles split view. For example, from off one tap logs split_screen_on, dims the button
        // to half alpha, removes the photo touch layer and shows the before side at 0.5; the next
        // tap undoes each of these.
        beforeAfter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                isBeforeAfterVisible = !isBeforeAfterVisible;

                if (isBeforeAfterVisible)
                {
                    logFirebaseEvent("split_screen_on",null, null);
                    beforeAfter.setAlpha(.5f);
                    clickStealerPhoto.setVisibility(View.GONE);
                }
                else
                {
                    logFirebaseEvent("split_screen_off",null, null);
                    beforeAfter.setAlpha(1f);
                    clickStealerPhoto.setVisibility(View.VISIBLE);
                }
                // The split amount is set to 0.5 on every toggle, so any earlier amount is
                // replaced each time.
                makeupView.setBeforeVisibleAmount(0.5f);
                makeupView.setBeforeViewVisible(isBeforeAfterVisible);
            }
        });
        final ImageView resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logFirebaseEvent("reset_opened", null, null);
                // Reset only happens on the positive button; the negative button just logs and
                // cancels the dialog. All three texts come from the current translations.
                new AlertDialog.Builder(MainActivity.this).setMessage(TranslatableStrings.Strings.AreYouSure.value)
                        .setPositiveButton(TranslatableStrings.Strings.Yes.value, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                logFirebaseEvent("reset_yes", null, null);
                                reset();
                            }
                        }).setNegativeButton(TranslatableStrings.Strings.No.value, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        logFirebaseEvent("reset_no", null, null);
                        dialog.cancel();
                    }
                }).show();

            }
        });
        allProductsButton = findViewById(R.id.all_products_button);
        allProductsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: the panel opens only when it is currently GONE, and any other
                // visibility closes it.
                showAllProductsView(allProductsView.getVisibility() == View.GONE);
            }
        });

        languageButton = findViewById(R.id.language_button);
        languageListView = findViewById(R.id.language_listview);

        bottomProductScrollbar = findViewById(R.id.bottom_product_scrollbar);
        // Callbacks from the product/look strip. Each product change updates the applied-products
        // manager first and then passes the manager's combined look to the engine, so the engine
        // always reflects the manager's state.
        bottomProductScrollbar.setSelectionCallback(new BottomProductLookScrollbar.SelectionCallback(){
            @Override
            public void lookSelected(MFEMakeupCMSLook look)
            {
                // Choosing a look replaces everything: the style bar, the all-products panel and
                // the manager all take the look's products as resolved by getMakeupProductsInLook,
                // which builds a new map on each of its three calls here.
                topPlacementStyleScrollbar.updateCurrentPlacementsStyles(look);
                allProductsView.setCurrentProducts(new ArrayList<>(getMakeupProductsInLook(look).values()), look);
                appliedProductsManager.setLook(look, getMakeupProductsInLook(look));
                bottomProductScrollbar.setupCardBottomBarForLook(new ArrayList<>(getMakeupProductsInLook(look).values()));

                // override the look's skin clearing amount with the app setting
                look.look.skinClearingAmount = Settings.SKIN_CLEARING;
                // Must come after the override above, or the engine would get the look's own skin
                // clearing value.
                engine.setMakeupLook(look.look);
            }

            @Override
            public void productSelected(MFEMakeupCMSProduct product, boolean reapplied)
            {
                // reapplied only affects analytics; the product is added again either way.
                if (reapplied)
                    logFirebaseEvent("product_reapplied", "upc", product.upc);

                // The product is stored under its category's current placement/style, and the
                // panel then shows every applied product with a null look, which
                // showAllProductsView logs as an a la carte selection by UPCs.
                appliedProductsManager.addProduct(product, topPlacementStyleScrollbar.getCurrentPlacementStyle(product.category));
                allProductsView.setCurrentProducts(appliedProductsManager.getAllAppliedProducts(), null);
                engine.setMakeupLook(appliedProductsManager.getLook());
            }

            @Override
            public void productRemoved(MFEMakeupCMSProduct product)
            {
                logFirebaseEvent("product_removed", "upc", product.upc);
                // Removal is keyed by the category's current placement/style, the same value
                // addProduct received for products added under that style.
                appliedProductsManager.removeProduct(product, topPlacementStyleScrollbar.getCurrentPlacementStyle(product.category));
                engine.setMakeupLook(appliedProductsManager.getLook());
            }

            @Override
            public void fireProductChangedAnalytics(MFEMakeupCMSProduct product)
            {
                // Reference comparison: selecting the same product object again logs nothing,
                // while currentProductSelected is still refreshed.
                if (currentProductSelected != product)
                    logFirebaseEvent("product_changed", "upc", product.upc);

                currentProductSelected = product;
            }

            @Override
            public void fireLookChangedAnalytics(MFEMakeupCMSLook look)
            {
                // Looks get their own bundle with look_id and the names string from
                // createAnalyticsStringFromLookNames, because logFirebaseEvent carries only one
                // key.
                if (currentLookSelected != look)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("look_id", String.valueOf(look.lookID));
                    bundle.putString("look_name", createAnalyticsStringFromLookNames(look));
                    mFirebaseAnalytics.logEvent("look_changed", bundle);
                }

                currentLookSelected = look;
            }
        });

        allProductsView = findViewById(R.id.all_products_view);
        // Removing from the panel also deselects the strip's card, but only when the product's
        // category equals currentCategory; the engine gets the manager's look in both cases.
        allProductsView.setAllProductsViewListener(new AllProductsView.AllProductsViewListener() {
            @Override
            public void productRemoved(MFEMakeupCMSProduct product) {
                logFirebaseEvent("view_all_products_removed", "upc", product.upc);

                appliedProductsManager.removeProduct(product, topPlacementStyleScrollbar.getCurrentPlacementStyle(product.category));

                if (product.category == currentCategory)
                {
                    bottomProductScrollbar.deselectProductCard();
                }
                engine.setMakeupLook(appliedProductsManager.getLook());
            }

            @Override
            public void closed() {
                showAllProductsView(false);
            }
        });

        bottomCategoryScrollbar = findViewById(R.id.bottom_category_scrollbar);
        bottomCategoryScrollbar.setCategoryChangedListener(new BottomCategoryScrollbar.CategoryChangedListener()
        {
            @Override
            public void categoryChanged(MFEMakeupProductCategory category, boolean isLook, boolean fireAnalytics)
            {
                isCurrentCategoryLooks = isLook;

                if (isCurrentCategoryLooks)
                {
                    if (fireAnalytics)
                    {
                        logFirebaseEvent("category_changed", "category", "looks");
                    }

                    // Build "Your Look" from the currently applied products, with a thumbnail showing up to four of their shades.

                    yourLook = new MFEMakeupCMSLook(0);

                    // Only pairs whose second value is true become part of Your Look; the
                    // per-category map is scanned before the per-placement map.
                    ArrayList<MFEMakeupCMSLookProduct> products = new ArrayList<>();
                    for (Pair<MFEMakeupCMSProduct, Boolean> pair : appliedProductsManager.appliedCategoryProducts.values())
                    {
                        if (pair.second)
                        {
                            products.add(createLookProductFromProduct(pair.first));
                        }
                    }
                    for (Pair<MFEMakeupCMSProduct, Boolean> pair : appliedProductsManager.appliedPlacementProducts.values())
                    {
                        if (pair.second)
                        {
                            products.add(createLookProductFromProduct(pair.first));
                        }
                    }

                    yourLook.cmsProducts = products;
                    yourLook.look = appliedProductsManager.getLook();

                    // bg is used only for its intrinsic size, which sizes both the bitmap and the
                    // bounds of the chosen drawable.
                    Drawable bg = getResources().getDrawable(R.drawable.your_look_thumb_4_shades);
                    Bitmap image = Bitmap.createBitmap(bg.getIntrinsicWidth(), bg.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

                    Drawable d;
                    ArrayList<MFEMakeupCMSProduct> appliedProducts = new ArrayList<>(getMakeupProductsInLook(yourLook).values());
                    // Picks a thumbnail layout by product count: 0 and anything above 3 use the
                    // four-shade drawable, and 1 to 3 use the matching one. With 0 products no
                    // swatch color is set; with, say, 6 only the first four in the list are drawn.
                    switch(appliedProducts.size())
                    {
                        case 0:
                            d = MainActivity.this.getResources().getDrawable(R.drawable.your_look_thumb_4_shades);
                            break;
                        case 1:
                            d = MainActivity.this.getResources().getDrawable(R.drawable.your_look_thumb_1_shade);
                            break;
                        case 2:
                            d = MainActivity.this.getResources().getDrawable(R.drawable.your_look_thumb_2_shades);
                            break;
                        case 3:
                            d = MainActivity.this.getResources().getDrawable(R.drawable.your_look_thumb_3_shades);
                            break;
                        default:
                            d = MainActivity.this.getResources().getDrawable(R.drawable.your_look_thumb_4_shades);
                            break;
                    }

                    // All four layers are looked up even for the smaller drawables.
                    // findDrawableByLayerId gives null for an id the drawable lacks, and each
                    // setColor below is guarded by the product count, so a null layer is never
                    // colored.
                    GradientDrawable shade1 = (GradientDrawable) (((LayerDrawable) d).findDrawableByLayerId(R.id.shade_1));
                    GradientDrawable shade2 = (GradientDrawable) (((LayerDrawable) d).findDrawableByLayerId(R.id.shade_2));
                    GradientDrawable shade3 = (GradientDrawable) (((LayerDrawable) d).findDrawableByLayerId(R.id.shade_3));
                    GradientDrawable shade4 = (GradientDrawable) (((LayerDrawable) d).findDrawableByLayerId(R.id.shade_4));

                    // Each swatch takes the color of its product's first shade mask layer. The
                    // order comes from the values of a HashMap, so which product lands in which
                    // swatch does not follow the order they were applied.
                    if (appliedProducts.size() > 0)
                        shade1.setColor(appliedProducts.get(0).shades.get(0).maskLayer.product.color);

                    if (appliedProducts.size() > 1)
                        shade2.setColor(appliedProducts.get(1).shades.get(0).maskLayer.product.color);

                    if (appliedProducts.size() > 2)
                        shade3.setColor(appliedProducts.get(2).shades.get(0).maskLayer.product.color);

                    if (appliedProducts.size() > 3)
                        shade4.setColor(appliedProducts.get(3).shades.get(0).maskLayer.product.color);

                    d.setBounds(0, 0, bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
                    // The chosen drawable is rendered once into the ARGB_8888 bitmap, so the
                    // thumbnail is a fixed snapshot until the next switch to looks rebuilds it.
                    d.draw(new Canvas(image));

                    yourLook.thumbnail = image;

                    // Only an entry for the language current at build time is added; the whole
                    // look, names included, is rebuilt on each switch to looks.
                    yourLook.lookNames = new HashMap<>();
                    yourLook.lookNames.put(Settings.CURRENT_LANGUAGE, TranslatableStrings.Strings.YourLook.value);
                }
                else
                {
                    if (fireAnalytics)
                    {
                        logFirebaseEvent("category_changed", "category", Utils.getAnalyticsMakeupCategoryString(category));
                    }
                }

                // These run for looks and product categories alike, and the strip refresh must
                // come after isCurrentCategoryLooks, yourLook and currentCategory are updated,
                // since it reads all three.
                currentCategory = category;
                topPlacementStyleScrollbar.setAvailablePlacementsStyles(category);
                updateBottomProductScrollbar();
            }
        });

        topPlacementStyleScrollbar = findViewById(R.id.top_placement_style_scrollbar);

        topPlacementStyleScrollbar.setSelectionCallback(new TopPlacementStyleScrollbar.SelectionCallback() {
            @Override
            public void placementStyleSelected(PlacementStyle placementStyle) {
                logFirebaseEvent("style_changed", "style", placementStyle.displayName.value.toLowerCase().replaceAll("\\s+",""));
                // A placement only moves the strip to the product last applied there, possibly
                // null. A style instead reapplies the category's last product under the new style
                // and updates the engine, and does nothing when no product of that category is
                // applied.
                if (placementStyle.isPlacement()) {
                    MFEMakeupCMSProduct lastAppliedForPlacement = appliedProductsManager.getLastAppliedProduct(placementStyle);
                    bottomProductScrollbar.jumpToProduct(lastAppliedForPlacement);
                }
                else
                {
                    MFEMakeupCMSProduct lastAppliedForCategory = appliedProductsManager.getLastAppliedProduct(placementStyle.category);
                    if (lastAppliedForCategory != null)
                    {
                        appliedProductsManager.addProduct(lastAppliedForCategory, placementStyle);
                        engine.setMakeupLook(appliedProductsManager.getLook());
                    }
                }
            }
        });

        // Shared CMS instance; it must be set here, before onBrandSelected at the end of onCreate,
        // because checkForUpdates and the strip refresh use it.
        cms = MFEMakeupCMS.sharedInstance();

        loadingTextView = findViewById(R.id.loading_text);

        searchBar = findViewById(R.id.search_bar);
        searchBar.setSearchListener(new SearchBar.SearchListener() {
            @Override
            public void updateSearch(String text)
            {
                // The strip is filtered at once on every change; only the analytics event waits.
                currentSearchString = text;
                updateBottomProductScrollbar();

                searchAnalyticsHandler.removeCallbacks(searchAnalyticsRunnable);
                searchAnalyticsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!currentSearchString.equals("") && !currentSearchString.isEmpty()) {
                            // log analytics event
                            Bundle bundle = new Bundle();
                            if (currentCategory != null)
                            bundle.putString("category", currentCategory.name());
                            bundle.putString("term", currentSearchString);
                            mFirebaseAnalytics.logEvent("search", bundle);
                        }
                    }
                };
                // Example: typing "lip" quickly posts and removes the runnable three times, so a
                // single search event with term "lip" is logged one second after the last key,
                // with the category name added when one is set.
                searchAnalyticsHandler.postDelayed(searchAnalyticsRunnable, 1000);
            }

            @Override
            public void startSearch()
            {
                logFirebaseEvent("search_opened", null, null);
                // While searching the two top buttons lose their bottom margin; endSearch restores
                // it from the activity_main_top_button_margin_bottom dimension.
                RelativeLayout.LayoutParams beforeAfterParams = (RelativeLayout.LayoutParams) beforeAfter.getLayoutParams();
                beforeAfterParams.setMargins(0,0,0,0);
                beforeAfter.setLayoutParams(beforeAfterParams);

                RelativeLayout.LayoutParams resetParams = (RelativeLayout.LayoutParams) resetButton.getLayoutParams();
                resetParams.setMargins(0,0,0,0);
                resetButton.setLayoutParams(resetParams);
            }

            @Override
            public void endSearch()
            {
                logFirebaseEvent("search_closed", null, null);
                int offset = (int)MainActivity.this.getResources().getDimension(R.dimen.activity_main_top_button_margin_bottom);

                RelativeLayout.LayoutParams beforeAfterParams = (RelativeLayout.LayoutParams) beforeAfter.getLayoutParams();
                beforeAfterParams.setMargins(0,0,0,offset);
                beforeAfter.setLayoutParams(beforeAfterParams);

                RelativeLayout.LayoutParams resetParams = (RelativeLayout.LayoutParams) resetButton.getLayoutParams();
                resetParams.setMargins(0,0,0,offset);
                resetButton.setLayoutParams(resetParams);
            }
        });

        // Closing the share page also stops playback of the looping video preview.
        findViewById(R.id.share_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.share_view).setVisibility(View.GONE);
                ((VideoView) findViewById(R.id.share_video)).stopPlayback();
            }
        });

        searchBar.setDismissKeyboardClickableView(findViewById(R.id.click_stealer_keyboard));

        countdownImg = findViewById(R.id.countdown_img);

        // Press gesture for capturing: ACTION_DOWN records the time and, with the camera live and
        // permitted, schedules recordVideoRunnable after 1000 ms; release or cancel removes that
        // runnable, cancels the ten-second timer and restores the bar. Example: a 400 ms tap takes
        // a picture, while a 2500 ms hold records about 1.5 seconds of video.
        findViewById(R.id.click_stealer_photo).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Worked out again on every event, so live mode and camera permission are checked
                // as they stand at that moment.
                boolean hasCameraPermission = isCurrentlyInLiveMode && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (hasCameraPermission) {
                            handler.postDelayed(recordVideoRunnable, 1000);
                        }
                        timeVideoRecordingStarted = SystemClock.elapsedRealtime();
                        // Returning true on ACTION_DOWN is what lets the view receive the later UP
                        // and CANCEL events.
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(recordVideoRunnable);

                        if (videoTimer != null) {
                            videoTimer.cancel();
                        }

                        // The timer text and placement bar are reset on every release, including
                        // taps where recording never started.
                        findViewById(R.id.video_timer).setVisibility(View.GONE);
                        topPlacementStyleScrollbar.setVisibility(View.VISIBLE);

                        // if they pressed it for less than 1 second
                        if (SystemClock.elapsedRealtime() - timeVideoRecordingStarted < 1000) {
                            // A tap with the camera live and permitted runs a three-second
                            // countdown before the engine takes a picture; otherwise (photo mode
                            // or no permission) the current engine output is captured at once.
                            if (hasCameraPermission) {
                                countdownImg.setVisibility(View.VISIBLE);
                                countdownImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.countdown_3));
                                // Ticks about once per second: currImage goes 3, 2, and any lower
                                // value maps to countdown_1, so the image steps through 3, 2, 1
                                // before onFinish.
                                CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
                                    int currImage = 3;

                                    @Override
                                    public void onTick(long l) {
                                        int imgRes;
                                        switch (currImage) {
                                            case 3:
                                                imgRes = R.drawable.countdown_3;
                                                break;
                                            case 2:
                                                imgRes = R.drawable.countdown_2;
                                                break;
                                            default:
                                                imgRes = R.drawable.countdown_1;
                                                break;
                                        }
                                        countdownImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, imgRes));

                                        currImage--;
                                    }

                                    @Override
                                    public void onFinish() {
                                        // The camera parameters callback changes nothing, and the
                                        // completion handler below opens the share page only when
                                        // a processed picture came back.
                                        engine.takePictureFromCameraWithCompletionHandler(true, new MFEMakeupEngine.TakePictureCameraParametersCallback() {
                                            @Override
                                            public void onTakePictureFromCameraSetCameraParameters(Camera.Parameters parameters) {

                                            }
                                        }, new MFEMakeupEngine.TakePictureFromCameraCompletionHandler() {
                                            @Override
                                            public void onTakePictureFromCameraDone(Bitmap original, final Bitmap processed, Throwable error) {
                                                // Without a picture the user is told, and no share page opens.
                                                if (processed == null) {
                                                    countdownImg.setVisibility(View.GONE);
                                                    new AlertDialog.Builder(MainActivity.this)
                                                            .setTitle("No Picture Taken!")
                                                            .setMessage("The camera could not take a picture. Please try again.")
                                                            .create()
                                                            .show();
                                                    return;
                                                }
                                                // setupSharePage writes the file and switches to the
                                                // UI thread itself, so it can be called straight
                                                // from this callback.
                                                setupSharePage(processed);
                                            }
                                        });
                                    }
                                };
                                countDownTimer.start();
                            } else {
                                engine.captureOutputWithCompletionHandler(new MFEMakeupEngine.CaptureOutputCompletionHandler() {
                                    @Override
                                    public void onCapturedOutput(Bitmap original, final Bitmap processed) {
                                        setupSharePage(processed);
                                    }
                                });
                            }
                        } else {
                            // A press of one second or more ends here; the share page opens only
                            // when stopRecording reports a file.
                            engine.stopRecording(new MFEMakeupEngine.RecordVideoOutputCompletionHandler() {
                                @Override
                                public void onVideoRecorded(File videoFile, boolean canceled, long startTime, long endTime, @NonNull List<MFEVideoRecordingError> errors) {
                                    if (videoFile != null) {
                                        setupSharePage(videoFile);
                                    }
                                }
                            });
                        }
                        return true;
                }
                return false;
            }
        });

        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In live mode the picker opens directly. In photo mode a dialog offers a new
                // photo or a return to the camera, and the return only takes effect when camera
                // permission is granted. Request code 1 is the one onActivityResult handles.
                if (isCurrentlyInLiveMode) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(intent, 1);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.select_live_text, null);

                    builder.setView(dialogView);
                    builder.setNegativeButton("Cancel", null);

                    final AlertDialog dialog = builder.create();

                    dialogView.findViewById(R.id.new_photo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, 1);
                            dialog.dismiss();
                        }
                    });

                    dialogView.findViewById(R.id.live_mode).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                isCurrentlyInLiveMode = true;
                                engine.startRunningWithCamera(MainActivity.this);
                            }
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        // Called last, after every view and listener is set up, because it may start the camera
        // and loads the CMS data that refreshes these views.
        onBrandSelected();
        checkIsFullscreen();
    }

    /**
     * Runs one second into a press on the photo layer: it records the engine output into the cache
     * file and shows a seconds counter. If the press lasts ten seconds the timer stops recording
     * itself and opens the share page. A failure to create the file is only printed, and recording
     * is still started.
     */
    Runnable recordVideoRunnable = new Runnable() {
        @Override
        public void run() {
            File tempVideoFolder = new File(getApplicationContext().getCacheDir(), "videos");
            tempVideoFolder.mkdirs();
            final File videoFile = new File(tempVideoFolder, cached_video_file_name);
            try {
                videoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            engine.startRecordingOutputToVideoFile(videoFile, false);

            final TextView videoTimerText = findViewById(R.id.video_timer);
            videoTimerText.setText("1");
            videoTimerText.setVisibility(View.VISIBLE);
            topPlacementStyleScrollbar.setVisibility(View.GONE);

            // second counts ticks: odd values show the red circle and even ones none, so the dot
            // blinks beside the count, for example 1 red, 2 blank, 3 red.
            videoTimer = new CountDownTimer(10000, 1000) {
                int second = 0;
                @Override
                public void onTick(long l) {
                    second++;
                    if (second % 2 == 0) {
                        videoTimerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_circle, 0, 0, 0);
                    } else {
                        videoTimerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_circle, 0, 0, 0);
                    }
                    videoTimerText.setText(String.valueOf(second));
                }

                @Override
                public void onFinish() {
                    videoTimerText.setVisibility(View.GONE);
                    topPlacementStyleScrollbar.setVisibility(View.VISIBLE);
                    engine.stopRecording(new MFEMakeupEngine.RecordVideoOutputCompletionHandler() {
                        @Override
                        public void onVideoRecorded(File videoFile,
                                                    boolean canceled,
                                                    long videoStartTimeNanos,
                                                    long videoEndTimeNanos,
                                                    final @NonNull List<MFEVideoRecordingError> errors) {
                            if (videoFile != null) {
                                setupSharePage(videoFile);
                            }
                        }
                    });
                }
            };
            videoTimer.start();
        }
    };

    /**
     * Shows the share page in video mode on the UI thread, so it may be called from any thread;
     * playback loops once the player is prepared.
     */
    private void setupSharePage(final File video) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownImg.setVisibility(View.GONE);
                findViewById(R.id.share_view).setVisibility(View.VISIBLE);
                findViewById(R.id.share_img).setVisibility(View.GONE);
                findViewById(R.id.share_video_holder).setVisibility(View.VISIBLE);
                final VideoView videoView = findViewById(R.id.share_video);
                videoView.setVideoPath(video.getPath());
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.setLooping(true);
                    }
                });
                videoView.start();

                // The share listener is replaced on each call, so the button shares the latest
                // capture; it does nothing if the file no longer exists.
                findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The content URI comes from the FileProvider authority, and
                        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the file through
                        // that URI.
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.selverel.pos.fileprovider", video);

                        if (contentUri != null && video.exists()) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_your_video)));
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves the bitmap as a JPEG at quality 90 to images/captured_image.jpg in the cache
     * directory, then shows it on the share page from the UI thread. Any exception while writing
     * leaves the share page closed and only hides the countdown image.
     */
    private void setupSharePage(final Bitmap shareBitmap) {

        try {
            final File tempImagePath = new File(getApplicationContext().getCacheDir(), "images");
            tempImagePath.mkdirs();

            FileOutputStream fOut = new FileOutputStream(tempImagePath + "/" + cached_image_file_name);

            shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.close();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownImg.setVisibility(View.GONE);

                    findViewById(R.id.share_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.share_img).setVisibility(View.VISIBLE);
                    findViewById(R.id.share_video_holder).setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.share_img)).setImageBitmap(shareBitmap);

                    findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The file is rebuilt at click time from the same folder and name
                            // written above.
                            File imageFile = new File(tempImagePath, cached_image_file_name);

                            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.selverel.pos.fileprovider", imageFile);

                            if (contentUri != null && imageFile.exists()) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_your_image)));
                            }
                        }
                    });
                }
            });

        } catch (Exception ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownImg.setVisibility(View.GONE);
                }
            });
            ex.printStackTrace();
        }
    }

    /**
     * Only request code 1 with RESULT_OK is handled; a cancelled pick leaves the engine on
     * whatever input it already had.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Glide's submit().get() blocks until the image loads, so it runs on a new
                    // thread and the engine call is posted back to the main looper; SIZE_ORIGINAL
                    // keeps the image at full size.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Uri uri = imageReturnedIntent.getData();

                                final Bitmap bitmap = Glide.with(MainActivity.this)
                                        .asBitmap()
                                        .load(uri)
                                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                        .get();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        engine.startRunningWithPhoto(bitmap, true, new MFEMakeupEngine.MFEMakeupEngineDetectionCallback() {
                                            @Override
                                            public void onMFEMakeupFinishedDetection(MFETrackingData trackingData) {
                                                // Without face points the user is warned and the
                                                // camera is restarted if permitted; with them the
                                                // engine stays on the photo and live mode is turned
                                                // off.
                                                boolean hasFace = trackingData.hasFacePoints();
                                                if (!hasFace) {
                                                    new AlertDialog.Builder(MainActivity.this)
                                                            .setTitle("No Face Found!")
                                                            .setMessage("We could not find a face in your image. Please try another photo.")
                                                            .create()
                                                            .show();
                                                    isCurrentlyInLiveMode = true;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                                                isCurrentlyInLiveMode = true;
                                                                engine.startRunningWithCamera(MainActivity.this);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    isCurrentlyInLiveMode = false;
                                                }
                                            }
                                        }, new MFEMakeupEngine.MFEMakeupEngineImageProcessedCallback() {
                                            @Override
                                            public void onMFEMakeupFinishedProcessingImage(MFETrackingData trackingData) {

                                            }
                                        });
                                    }
                                });
                            } catch (Exception ex) {
                                // Any failure to load the picked image falls back to the camera
                                // when permission allows.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                            isCurrentlyInLiveMode = true;
                                            engine.startRunningWithCamera(MainActivity.this);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();

                }
        }
    }

    /**
     * Logs an event with at most one string parameter; a null key sends no bundle. For example
     * ("reset_yes", null, null) logs only the name, while ("product_removed", "upc", product.upc)
     * adds the upc.
     */
    private void logFirebaseEvent(String event, String key, String value)
    {
        Bundle bundle = null;
        if (key != null)
        {
            bundle = new Bundle();
            bundle.putString(key, value);
        }
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Clears applied products and styles, restores the before/after and search controls and closes
     * the language list. The strip is refreshed here only when bottomCategoryScrollbar.reset()
     * returns false.
     */
    private void reset()
    {
        appliedProductsManager.reset();
        topPlacementStyleScrollbar.reset();

        if (!bottomCategoryScrollbar.reset())
            updateBottomProductScrollbar();

        ((ImageView) findViewById(R.id.before_after)).setImageResource(R.drawable.before_after);
        findViewById(R.id.before_after).setAlpha(1f);

        makeupView.setBeforeViewVisible(false);
        clickStealerPhoto.setVisibility(View.VISIBLE);
        isBeforeAfterVisible = false;
        ((SearchBar) findViewById(R.id.search_bar)).exitSearch();

        languageButton.setImageResource(Settings.DARK_MODE_ENABLED ? R.drawable.globe_icon_dark : R.drawable.globe_icon);
        languageListView.setVisibility(View.GONE);
    }

    /**
     * Without camera permission it requests it with code 0, and onRequestPermissionsResult starts
     * the camera if it is then granted. In both cases CMS loading starts right away through
     * checkForUpdates.
     */
    public void onBrandSelected()
    {
        // Log brand hash
        mFirebaseAnalytics.setUserProperty("brand_hash", "app_store");

        // live mode
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
        }
        else
        {
            isCurrentlyInLiveMode = true;
            engine.startRunningWithCamera(this);
        }
        checkForUpdates();
    }

    /**
     * Maps each product entry of the look to the CMS product found by its UPC and category. The
     * entries are the keys, so a lookup that returns null still yields an entry with a null value;
     * a new map is built on each call.
     */
    private HashMap<MFEMakeupCMSLookProduct, MFEMakeupCMSProduct> getMakeupProductsInLook(MFEMakeupCMSLook look)
    {
        HashMap<MFEMakeupCMSLookProduct, MFEMakeupCMSProduct> appliedProducts = new HashMap<>();
        for (MFEMakeupCMSLookProduct lookProduct : look.cmsProducts)
            appliedProducts.put(lookProduct, cms.getMakeupProduct(lookProduct.upc, lookProduct.category));
        return appliedProducts;
    }

    /**
     * Sets the light icons and builds the language list on the UI thread. The list holds only
     * "en", so sorting changes nothing and the language button is hidden, but the first item is
     * still clicked after layout to set the language and load translations.
     */
    private void onSettingsDownloaded()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                makeupView.setDividerColor(Color.WHITE);
                allProductsButton.setImageResource(R.drawable.list_icon);
                languageButton.setImageResource(R.drawable.globe_icon);

                final ArrayList<String> languageCodes = new ArrayList<>();
                languageCodes.add("en");

                // sort alphabetically without case sensitivity
                Collections.sort( languageCodes, new Comparator<String>() {
                    public int compare( String first, String second ) {
                        return first.compareToIgnoreCase( second );
                    }
                });

                // create new adapter, set as adapter for listview
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.language_text_view, languageCodes);
                languageListView.setAdapter(adapter);

                languageListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // unselect all, then select the one clicked
                        for (int i = 0; i < adapter.getCount(); i++) {
                            TextView child = (TextView) languageListView.getChildAt(i);
                            // getChildAt returns null for rows that are not laid out, and those
                            // are skipped.
                            if (child != null) {
                                child.setTypeface(null, Typeface.NORMAL);
                                child.setPaintFlags(child.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                            }
                        }
                        if (view != null) {
                            TextView textView = (TextView) view;
                            textView.setTypeface(null, Typeface.BOLD);
                            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }

                        // The first selection, made while CURRENT_LANGUAGE is still empty, is not
                        // logged.
                        if (!Settings.CURRENT_LANGUAGE.isEmpty())
                        {
                            logFirebaseEvent("language_selected", "code", (String) languageListView.getAdapter().getItem(position));
                        }
                        Settings.CURRENT_LANGUAGE = (String) languageListView.getAdapter().getItem(position);
                        onTranslationsChanged();
                        showLanguageSelection(false);
                    }
                });

                languageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLanguageSelection(languageListView.getVisibility() == View.GONE);
                    }
                });

                languageListView.setVisibility(View.VISIBLE);
                // Posted so it runs after the now visible list has laid out its rows, since
                // getChildAt(0) is null before that. The click sets the language, refreshes
                // translations and hides the list again, and placement styles are set up after it.
                languageListView.post(new Runnable() {
                    @Override
                    public void run() {
                        languageListView.performItemClick(languageListView.getChildAt(0), 0, languageListView.getItemIdAtPosition(0));
                        Settings.setupPlacementsStyles();
                    }
                });

                // hide selector if only one language
                if (languageCodes.size() == 1)
                    languageButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opening the language list closes the all-products panel, and showAllProductsView does the
     * reverse, so opening one of them through these methods closes the other.
     */
    private void showLanguageSelection(boolean shown)
    {
        if (shown)
        {
            logFirebaseEvent("language_opened",null, null);
            languageButton.setImageResource(R.drawable.globe_icon_active);
            languageListView.setVisibility(View.VISIBLE);
            showAllProductsView(false);
        }
        else
        {
            // The closed icon follows the dark mode setting.
            languageButton.setImageResource(Settings.DARK_MODE_ENABLED ? R.drawable.globe_icon_dark : R.drawable.globe_icon);
            languageListView.setVisibility(View.GONE);
        }
    }

    /**
     * Opening logs view_all_products either with the look's ID and names or, for applied products
     * without a look, with the panel's comma-separated UPCs.
     */
    private void showAllProductsView(boolean shown)
    {
        if (shown)
        {
            MFEMakeupCMSLook look = allProductsView.getCurrentLook();
            if (look != null)
            {
                // this is a look; log its name and ID
                Bundle bundle = new Bundle();
                bundle.putString("look_id", String.valueOf(look.lookID));
                bundle.putString("look_name", createAnalyticsStringFromLookNames(look));
                mFirebaseAnalytics.logEvent("view_all_products", bundle);
            }
            else
            {
                // this is an ala carte selection; log it by its UPCs
                logFirebaseEvent("view_all_products", "upcs", allProductsView.getCommaSeparatedUpcs());
            }

            allProductsView.setVisibility(View.VISIBLE);
            allProductsButton.setAlpha(.5f);
            showLanguageSelection(false);
        }
        else
        {
            allProductsView.setVisibility(View.GONE);
            allProductsButton.setAlpha(1f);
        }
    }

    /**
     * Joins each language/name pair as (code:name) separated by commas, for example {en: Look A,
     * fr: Look B} gives "(en:Look A),(fr:Look B)", with the pairs in the map's key order; an empty
     * map gives an empty string.
     */
    private String createAnalyticsStringFromLookNames(MFEMakeupCMSLook look)
    {
        StringBuilder sb = new StringBuilder();
        Object[] array = look.lookNames.keySet().toArray();
        for (int i = 0; i < array.length; i++)
        {
            sb.append("(");
            sb.append(array[i]);
            sb.append(":");
            sb.append(look.lookNames.get(array[i]));
            sb.append(")");

            if (i != array.length - 1)
            {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Refreshes the strip only when the current category has shades or looks are shown, then lets
     * each bar reload its translated text.
     */
    private void onTranslationsChanged()
    {
        if (Utils.getAvailableMakeupShades(cms, currentCategory) != null ||
                isCurrentCategoryLooks)
        {
            updateBottomProductScrollbar();
        }

        searchBar.onTranslationsChanged();
        bottomCategoryScrollbar.onTranslationsChanged();
        topPlacementStyleScrollbar.onTranslationsChanged();
        bottomProductScrollbar.onTranslationsChanged();
    }

    /**
     * Look built in categoryChanged from the applied products; it is null until the looks category
     * is first chosen and is placed first in the looks list.
     */
    MFEMakeupCMSLook yourLook;
    MFEMakeupCMS cms;
    /**
     * Checked when cached data finishes loading; while true the content refresh is skipped.
     */
    boolean currentlyTryingToUpdateSettings = false;
    int numUpdatesTried = 0;
    private ImageView loadingTextView;
    private boolean isFullscreen;
    /**
     * Main-thread handler, created with the activity, that runs both the delayed video start and
     * the fullscreen check.
     */
    private Handler handler = new Handler();
    private final Runnable checkIsFullscreenRunnable = new Runnable() {
        @Override
        public void run() {
            checkIsFullscreen();
        }
    };

    /**
     * Sets up the language list, then seeds the CMS cache from the bundled offline JSON and image
     * zip before loading cached data. Any exception from opening the assets or from these calls is
     * printed and nothing else happens.
     */
    private void checkForUpdates()
    {
        // Offline/cached data:
        MFEMakeupCMS.UpdateOptions options = new MFEMakeupCMS.UpdateOptions();
        options.services = MFEMakeupCMS.Service.Products;
        options.serviceTarget = MFEMakeupCMS.ServiceTarget.PointOfSale;
        if (Settings.ENABLE_LOOKS) {
            // add looks to the requested services
            options.services = options.services | MFEMakeupCMS.Service.Looks;
        }

        onSettingsDownloaded();
        try
        {
            // make sure to first load the default offline data before loading the cache
            cms.initializeCacheWithOfflineData(this, getAssets().open("offline_products.json"), getAssets().open("offline_looks.json"), getAssets().open("offline_images.zip"));
            // On success the content is refreshed unless a settings update is in progress; on
            // failure the error is logged through a post to the loading view, and the loading view
            // is hidden.
            cms.loadCachedData(this, new MFEMakeupCMS.LoadDataCompletionHandler() {
                @Override
                public void onLoadDataCompleted(boolean success, final MFEMakeupCMSException error)
                {
                    if (success)
                    {
                        logFirebaseEvent("product_refresh_complete",null, null);
                        logFirebaseEvent("image_loading_complete",null, null);

                        // once our data is loaded, update the displayed content
                        if (!currentlyTryingToUpdateSettings)
                        {
                            networkRequestsCompletedUpdateContent();
                        }
                    }
                    else
                    {
                        loadingTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                logFirebaseEvent("loading_failed","error", error.getMessage());

                                error.printStackTrace();
                            }
                        });

                        // hide loading indicator
                        loadingTextView.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the loading view, works out which categories to show and refreshes the strip if the
     * current category or the looks still have content.
     */
    private void networkRequestsCompletedUpdateContent()
    {
        getPreferences(MODE_PRIVATE);
        loadingTextView.setVisibility(View.GONE);

        // looks for which categories are available
        Settings.setupAvailableCategories();

        // initialize bottom category scrollbar
        ArrayList<MFEMakeupProductCategory> makeupCategories = new ArrayList<>();
        ArrayList<MFEMakeupCMSProduct> firstAvailableProductArray = null;
        // Categories are offered in enum order, and only when the settings flag is true and the
        // CMS has at least one shade for them; a category enabled in settings with an empty shade
        // list is left out.
        for (MFEMakeupProductCategory category : MFEMakeupProductCategory.values())
        {
            if (Settings.AvailableCategories.get(category) != null && Settings.AvailableCategories.get(category))
            {
                // only categories with available shades are shown
                ArrayList<MFEMakeupCMSProduct> availableShades = Utils.getAvailableMakeupShades(cms, category);
                if (availableShades!= null && !availableShades.isEmpty())
                {
                    makeupCategories.add(category);
                }

                if (firstAvailableProductArray == null)
                {
                    firstAvailableProductArray = availableShades;
                }
            }
        }

        // Looks are offered only when enabled in settings and the CMS has at least one.
        boolean hasLooks = Settings.ENABLE_LOOKS && !cms.getLooks().isEmpty();

        bottomCategoryScrollbar.setAvailableCategories(makeupCategories, hasLooks);

        // refresh the product scrollbar if the current category still has content
        if ((currentCategory != null && Utils.getAvailableMakeupShades(cms, currentCategory) != null)
                || (isCurrentCategoryLooks && !cms.getLooks().isEmpty()))
            updateBottomProductScrollbar();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the topmost layer first: the share page, then the all-products panel, then
        // search. Only when exitSearch returns false does the activity handle back normally.
        if (findViewById(R.id.share_view).isShown()) {
            // closes it as its exit button does, stopping the video
            findViewById(R.id.share_exit).performClick();
        } else if (allProductsView.isShown()) {
            // exit Shown Products view
            showAllProductsView(false);
        } else if(!searchBar.exitSearch()) // ends search bar focus
            super.onBackPressed();
    }


    /**
     * Wraps a product as a look entry with shade index 0. If the category has a current
     * placement/style, that style's look CMS name becomes the placement; otherwise placement keeps
     * whatever the constructor set.
     */
    private MFEMakeupCMSLookProduct createLookProductFromProduct(MFEMakeupCMSProduct product)
    {
        MFEMakeupCMSLookProduct lookProduct = new MFEMakeupCMSLookProduct(product.upc);
        lookProduct.category = product.category;
        lookProduct.shadeIndex = 0;

        // get current placement/style for this product's category
        PlacementStyle currentPlacementStyle = topPlacementStyleScrollbar.getCurrentPlacementStyle(product.category);
        if (currentPlacementStyle != null)
            lookProduct.placement = currentPlacementStyle.lookCmsName;

        return lookProduct;
    }

    /**
     * Rebuilds the strip from the current mode, category and search text: it filters looks or
     * products, updates the result count, and then either shows a no-results message or hands the
     * list to the strip with the product to center on.
     */
    private void updateBottomProductScrollbar()
    {
        ArrayList<MFEMakeupCMSProduct> filteredAndSortedProducts = null;
        ArrayList<MFEMakeupCMSLook> filteredLooks = null;

        if (isCurrentCategoryLooks)
        {
            // Your Look is inserted at index 0 after filtering, so it leads the list and keeps it
            // non-empty whatever the search text; the object used is the one last built in
            // categoryChanged.
            filteredLooks = Utils.getFilteredLooks(cms, currentSearchString);

            // include Your Look look at the beginning of the list
            filteredLooks.add(0, yourLook);
        }
        else
        {
            filteredAndSortedProducts = Utils.getFilteredSortedProducts(cms, currentCategory, currentSearchString);
        }

        if (currentSearchString != null && !currentSearchString.isEmpty())
        {
            // Example: 3 matches and a template "<number> results" give "3 results"; the
            // placeholder match ignores case.
            int resultCount = this.isCurrentCategoryLooks ? filteredLooks.size() : filteredAndSortedProducts.size();
            // update result count
            ((TextView) findViewById(R.id.result_count)).setText(TranslatableStrings.Strings.SearchResultCount.value.replaceAll("(?i)<number>",String.valueOf(resultCount)));
        }
        else
        {
            ((TextView) findViewById(R.id.result_count)).setText("");
        }

        if ((isCurrentCategoryLooks && filteredLooks.size() == 0) || (!isCurrentCategoryLooks && filteredAndSortedProducts.size() == 0))
        {
            String search = currentSearchString;
            // Long searches are cut for display: 25 characters become the first 20 plus "...", 23
            // in all.
            if (search.length() > 20)
            {
                search = search.substring(0, 20) + "...";
            }

            // show no results text
            String text = TranslatableStrings.Strings.SearchNoResults.value.replaceAll("(?i)<string>", Matcher.quoteReplacement("\"" + search + "\"")) + "\n" + TranslatableStrings.Strings.SearchTryAnother.value;
            // quoteReplacement keeps any $ and backslashes in the search text literal when it
            // replaces <string>.
            Spannable wordToSpan = new SpannableString(text);
            // The bold span starts at the first quote and runs the search length plus 2, so for
            // red it covers the five characters "red" with both quotes, provided the template has
            // no quote before <string>.
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf("\""), text.indexOf("\"") + 2 + search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //Span to make text bold
            wordToSpan.setSpan(new ForegroundColorSpan(Color.GRAY), text.indexOf("\n") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //Span to make text gray
            wordToSpan.setSpan(new RelativeSizeSpan(0.8f), text.indexOf("\n") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //Span to make text smaller
            ((TextView)findViewById(R.id.no_results_found)).setText(wordToSpan, TextView.BufferType.SPANNABLE);

            findViewById(R.id.no_results_found).setVisibility(View.VISIBLE);
        }
        else
        {
            // hide no results text
            findViewById(R.id.no_results_found).setVisibility(View.GONE);

            if (isCurrentCategoryLooks)
                bottomProductScrollbar.setAvailableLooks(filteredLooks, currentSearchString != null && !currentSearchString.isEmpty());
            else
            {
                // place the center scrollbar on the last placement applied
                PlacementStyle placement = topPlacementStyleScrollbar.getCurrentPlacementStyle(currentCategory);
                // For a placement the strip centers on the last product applied at that placement;
                // otherwise, for a style or no selection, on the last product applied in the
                // category.
                if (placement != null && placement.isPlacement())
                {
                    bottomProductScrollbar.setAvailableProducts(filteredAndSortedProducts, appliedProductsManager.getLastAppliedProduct(placement));
                }
                else
                {
                    MFEMakeupCMSProduct lastAppliedProductForCategory  = appliedProductsManager.getLastAppliedProduct(currentCategory);
                    bottomProductScrollbar.setAvailableProducts(filteredAndSortedProducts, lastAppliedProductForCategory);
                }
            }
        }
    }

    /**
     * Ignores the request code and results and checks the camera permission directly, starting
     * live mode whenever it is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            isCurrentlyInLiveMode = true;
            engine.startRunningWithCamera(this);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The engine and keyboard helper are paused after the base class.
        engine.onPause();
        keyboardAssist.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        engine.onResume(this);
        keyboardAssist.onResume();

        // The share video is restarted if its page was showing when the activity came back.
        VideoView shareVideo = findViewById(R.id.share_video);
        if (shareVideo.isShown()) {
            shareVideo.start();
        }

        bottomProductScrollbar.setupSwatchSizing();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        keyboardAssist.onDestroy();
        // Stops the fullscreen check loop so no further post runs after destruction.
        handler.removeCallbacks(checkIsFullscreenRunnable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        engine.onConfigurationChanged(this);
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so bars swiped into view hide
     * again on their own; the layout flags keep content laid out as if the bars were absent.
     */
    public void enterFullscreenMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * While isFullscreen is false this reapplies the immersive flags and reposts itself every 500
     * ms; onDestroy removes the pending post.
     */
    private void checkIsFullscreen() {
        if (!isFullscreen) {
            enterFullscreenMode();

            handler.postDelayed(checkIsFullscreenRunnable, 500);
        }
    }
}
