/*
 * Drives MainActivity's secondary controls through AppDriver, on a fixed 360x640 dp screen with
 * ShadowFaceDetector installed. Colour checks compare processed pixels at the lips and the cheek
 * with blends over SKIN, within AppDriver's tolerance. Dialogs, share intents and permission
 * requests are read back from Robolectric's shadows. The @After hook removes any placed face so it
 * does not carry over to the next test.
 */
package com.selverel.mfemakeupkit.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMSProduct;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.tracking.ShadowFaceDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.selverel.mfemakeupkit.test.AppDriver.LIPS_X;
import static com.selverel.mfemakeupkit.test.AppDriver.LIPS_Y;
import static com.selverel.mfemakeupkit.test.AppDriver.SKIN;
import static com.selverel.mfemakeupkit.test.AppDriver.assertColorNear;
import static com.selverel.mfemakeupkit.test.AppDriver.over;
import static com.selverel.mfemakeupkit.test.AppDriver.processedPixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's other controls: search, the all-products list, the split view, reset, language,
 * sharing a photo, a photo without a face and the back button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ShadowFaceDetector.class)
public class MainActivityControlsTest {
    /**
     * Ruby Red's shade colour, which the tests expect on the lips at amount 80.
     */
    private static final int RUBY = Color.rgb(200, 20, 40);

    @After
    public void noFace() {
        ShadowFaceDetector.clear();
    }

    private static void tapPhotoArea(MainActivity activity) {
        View area = activity.findViewById(R.id.click_stealer_photo);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap at (10, 10) that the view
        // receives as touch events rather than through performClick.
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void searchCountsResultsAndSaysWhenThereAreNone() throws Exception {
        MainActivity activity = AppDriver.start(true);
        activity.findViewById(R.id.search_start).performClick();
        assertTrue(activity.findViewById(R.id.search_container).isShown());
        EditText field = activity.findViewById(R.id.search_edit_text);
        TextView count = activity.findViewById(R.id.result_count);

        field.setText("ruby");
        // Only one catalogue entry matches "ruby"; the count reads RESULTS in upper case even for
        // one.
        assertEquals("1 RESULTS", count.getText().toString());
        field.setText("zzz");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_results_found).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.no_results_found)).getText().toString().startsWith("NO RESULTS FOUND FOR \"zzz\""));
        // $ and \ are special in Java regex replacement text; the message must still show them
        // exactly as typed.
        field.setText("$1\\");
        assertTrue(((TextView) activity.findViewById(R.id.no_results_found)).getText().toString().startsWith("NO RESULTS FOUND FOR \"$1\\\""));

        activity.findViewById(R.id.search_exit).performClick();
        assertFalse(activity.findViewById(R.id.search_container).isShown());
        // Leaving search clears the count and hides the no-results message.
        assertEquals("", count.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_results_found).getVisibility());
    }

    @Test
    public void allProductsListRemovesAProductAndCloses() throws Exception {
        MainActivity activity = AppDriver.start(true);
        AppDriver.pickPhoto(activity, true);
        AppDriver.chooseCategory(activity, "BLUSH");
        activity.findViewById(R.id.all_products_button).performClick();
        View list = activity.findViewById(R.id.all_products_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        TestSupport.idle(100);
        // The product rows are the second child of the list view; row 1 is the lipstick and row 2
        // the blush.
        RecyclerView rows = (RecyclerView) ((ViewGroup) list).getChildAt(1);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Velvet Matte Lipstick", ((TextView) rows.getChildAt(1).findViewById(R.id.product_text_name)).getText().toString());

        // taps before the list rebinds: a second one on the removed row does nothing, and the
        // next row removes its own product
        View lipRow = rows.getChildAt(1), blushRow = rows.getChildAt(2);
        // The first tap removes the lipstick; the second, on the same stale row, must change
        // nothing, so two products remain and the list stays open.
        lipRow.findViewById(R.id.product_remove_button).performClick();
        lipRow.findViewById(R.id.product_remove_button).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, rows.getAdapter().getItemCount());
        // Removing the blush row's product closes the list, and afterwards neither the lips nor
        // the cheek keep any colour.
        blushRow.findViewById(R.id.product_remove_button).performClick();
        assertEquals(View.GONE, list.getVisibility());
        // (120, 270) is the cheek point the blush colours; the reset test uses it too.
        assertColorNear(SKIN, processedPixel(activity, LIPS_X, LIPS_Y));
        assertColorNear(SKIN, processedPixel(activity, 120, 270));
    }

    @Test
    public void productCardsShowAProductWithoutAThumbnail() throws Exception {
        MainActivity activity = AppDriver.start(true);
        // The first available lip and blush products from the loaded catalogue.
        MFEMakeupCMSProduct lipstick = Utils.getAvailableMakeupShades(activity.cms, MFEMakeupProductCategory.Lip).get(0);
        MFEMakeupCMSProduct blush = Utils.getAvailableMakeupShades(activity.cms, MFEMakeupProductCategory.Blush).get(0);
        // Built by hand, copying only the blush's names and shades.
        MFEMakeupCMSProduct bare = new MFEMakeupCMSProduct("BARE", blush.category);
        bare.productName.putAll(blush.productName);
        bare.upcName.putAll(blush.upcName);
        bare.shades.addAll(blush.shades);
        ProductsListProductCard listCard = new ProductsListProductCard(activity);
        // Each card shows the lipstick first and then the bare product, so the check proves the
        // earlier image is not left behind.
        listCard.setContent(lipstick);
        listCard.setContent(bare);
        BottomProductCard centreCard = new BottomProductCard(activity);
        centreCard.setContent(lipstick);
        centreCard.setContent(bare);
        for (View card : new View[] { listCard, centreCard }) {
            assertEquals(blush.productName.get("en"), ((TextView) card.findViewById(R.id.product_text_name)).getText().toString());
            // The image view still holds a BitmapDrawable, but its bitmap is null.
            assertNull(((BitmapDrawable) ((ImageView) card.findViewById(R.id.product_image)).getDrawable()).getBitmap());
        }
    }

    @Test
    public void splitViewShowsTheFrameWithoutMakeupOnOneSide() throws Exception {
        MainActivity activity = AppDriver.start(true);
        AppDriver.pickPhoto(activity, true);
        activity.findViewById(R.id.before_after).performClick();
        TestSupport.idle(100);
        View view = activity.findViewById(R.id.main_makeup_view);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view into a bitmap so the split can be read as it appears on screen, not from
        // the engine's frame.
        view.draw(new Canvas(shown));
        // the 400x500 photo fills the view's width, centred: frame (x, y) shows at
        // (scale x, scale (y - top))
        float scale = view.getWidth() / 400f;
        // Example: if the view were 360x400 px, scale is 0.9, the view shows 400/0.9 ≈ 444 frame
        // rows, and top = (500 - 444.4) / 2 ≈ 27.8.
        float top = (500 - view.getHeight() / scale) / 2;
        int y = Math.round(scale * (LIPS_Y - top));
        // x 170, left of the lip centre at 200, shows the frame without makeup; x 230, on the
        // right, shows the lipstick.
        assertColorNear(SKIN, shown.getPixel(Math.round(scale * 170), y));
        assertColorNear(over(RUBY, 80), shown.getPixel(Math.round(scale * 230), y));
        // The photo tap area is hidden while the split view is on.
        assertEquals(View.GONE, activity.findViewById(R.id.click_stealer_photo).getVisibility());
    }

    @Test
    public void resetAsksThenRemovesEverythingButTheFirstCategorysSwatch() throws Exception {
        MainActivity activity = AppDriver.start(true);
        AppDriver.pickPhoto(activity, true);
        AppDriver.chooseCategory(activity, "BLUSH");
        int cheekX = 120, cheekY = 270;
        // With blush chosen, the cheek no longer matches bare skin.
        assertFalse(SKIN == processedPixel(activity, cheekX, cheekY));
        View split = activity.findViewById(R.id.before_after);
        // The split is turned on before the reset so its effect shows: afterwards the split's
        // alpha is 1 and the photo tap area is visible again.
        split.performClick();

        activity.findViewById(R.id.reset_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Reset asks first; only the positive button goes on to remove the makeup.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(1000);
        assertColorNear(SKIN, processedPixel(activity, cheekX, cheekY));
        // The lipstick, the first category's swatch, stays at 80% Ruby over skin.
        assertColorNear(over(RUBY, 80), processedPixel(activity, LIPS_X, LIPS_Y));
        assertEquals(1f, split.getAlpha(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.click_stealer_photo).getVisibility());
    }

    @Test
    public void englishIsTheOnlyLanguageAndIsChosen() throws Exception {
        MainActivity activity = AppDriver.start(true);
        ListView languages = activity.findViewById(R.id.language_listview);
        assertEquals(1, languages.getAdapter().getCount());
        assertEquals("en", languages.getAdapter().getItem(0));
        assertEquals("en", Settings.CURRENT_LANGUAGE);
        // With one language, both the list and its button stay hidden.
        assertEquals(View.GONE, languages.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.language_button).getVisibility());
    }

    @Test
    public void tappingThePhotoSharesTheProcessedOutput() throws Exception {
        MainActivity activity = AppDriver.start(true);
        AppDriver.pickPhoto(activity, true);
        tapPhotoArea(activity);
        TestSupport.waitUntil("the share page", () -> activity.findViewById(R.id.share_view).getVisibility() == View.VISIBLE);
        // The processed output is saved as a JPEG in the cache's images folder by the time the
        // share page shows.
        File jpeg = new File(activity.getCacheDir(), "images/captured_image.jpg");
        assertTrue(jpeg.length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_img).getVisibility());

        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT; the
        // stream is a content Uri for that JPEG, not a file Uri.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.selverel.pos.fileprovider/images/captured_image.jpg", uri.toString());
    }

    @Test
    public void aPhotoWithoutAFaceIsRefusedAndTheCameraComesBack() throws Exception {
        MainActivity activity = AppDriver.start(true);
        // Resetting the static id makes the later wait prove that the camera reopened after the
        // photo was refused.
        ReflectionHelpers.setStaticField(ShadowCamera.class, "lastOpenedCameraId", -1);
        AppDriver.pickPhoto(activity, false);
        TestSupport.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A photo with no placed face is refused with this dialog title.
        assertEquals("No Face Found!", shadowOf(dialog).getTitle().toString());
        TestSupport.waitUntil("the camera", () -> ShadowCamera.getLastOpenedCameraId() == 0);
        // back in live mode the gallery button opens the picker at once
        activity.findViewById(R.id.gallery_button).performClick();
        // Back in live mode, the gallery tap starts ACTION_PICK at once.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backClosesTheTopmostLayerFirst() throws Exception {
        MainActivity activity = AppDriver.start(true);
        // The share page is made visible directly, so three layers are open together: share, the
        // all-products list and search.
        activity.findViewById(R.id.share_view).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.all_products_button).performClick();
        activity.findViewById(R.id.search_start).performClick();

        // Back closes in a fixed order, share first, then the all-products list, then search; only
        // the fourth press finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.share_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.all_products_view).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.all_products_view).getVisibility());
        assertTrue(activity.findViewById(R.id.search_container).isShown());
        activity.onBackPressed();
        assertFalse(activity.findViewById(R.id.search_container).isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
