/*
 * Drives MainActivity through AppDriver, with the face detector replaced by ShadowFaceDetector,
 * and checks rendered pixels and widget contents for each try-on job. The jobs covered are
 * toggling a lipstick swatch, listing a category's products, switching an eyeliner placement style
 * and applying a whole look. Expected pixels come from AppDriver.over applied to this class's
 * colour constants. They are compared with AppDriver.assertColorNear rather than exact equality.
 */
package com.selverel.mfemakeupkit.test;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.mfemakeupkit.tracking.ShadowFaceDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.selverel.mfemakeupkit.test.AppDriver.LIPS_X;
import static com.selverel.mfemakeupkit.test.AppDriver.LIPS_Y;
import static com.selverel.mfemakeupkit.test.AppDriver.SKIN;
import static com.selverel.mfemakeupkit.test.AppDriver.assertColorNear;
import static com.selverel.mfemakeupkit.test.AppDriver.over;
import static com.selverel.mfemakeupkit.test.AppDriver.processedPixel;

/**
 * The try-on jobs of MainActivity on a gallery photo with a face.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ShadowFaceDetector.class)
public class MainActivityTryOnTest {
    /**
     * RUBY and CORAL are compared exactly with swatch backgrounds below. The other colours only
     * feed AppDriver.over to build expected rendered pixels.
     */
    private static final int RUBY = Color.rgb(200, 20, 40);
    private static final int ESPRESSO = Color.rgb(70, 40, 25);
    private static final int CORAL = Color.rgb(240, 100, 80);
    private static final int IVORY = Color.rgb(240, 215, 190);
    private static final int PEACH = Color.rgb(240, 150, 120);

    /**
     * ShadowFaceDetector keeps the placed face in static fields, so clearing it after each test
     * stops one test's face from being found in the next.
     */
    @After
    public void noFace() {
        ShadowFaceDetector.clear();
    }

    @Test
    public void centreSwatchAppliesRemovesAndReapplies() throws Exception {
        MainActivity activity = AppDriver.start(true);
        AppDriver.pickPhoto(activity, true);
        // With the default product, the lip point reads AppDriver.over(RUBY, 80). A point at the
        // same x but at y 20 is still SKIN, so the colour stays within the lip area.
        assertColorNear(over(RUBY, 80), processedPixel(activity, LIPS_X, LIPS_Y));
        assertColorNear(SKIN, processedPixel(activity, LIPS_X, 20));

        // The centre swatch toggles: a first click takes the lipstick off and leaves SKIN at the
        // lip point, and a second click brings the same result back.
        AppDriver.centreSwatch(activity).performClick();
        assertColorNear(SKIN, processedPixel(activity, LIPS_X, LIPS_Y));

        AppDriver.centreSwatch(activity).performClick();
        assertColorNear(over(RUBY, 80), processedPixel(activity, LIPS_X, LIPS_Y));
    }

    @Test
    public void categoryShowsItsProductsSortedByHue() throws Exception {
        MainActivity activity = AppDriver.start(true);
        assertEquals("Velvet Matte Lipstick", ((TextView) activity.findViewById(R.id.product_text_name)).getText().toString());
        assertEquals("Ruby Red", ((TextView) activity.findViewById(R.id.product_text_shade)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.product_image)).getDrawable());
        RecyclerView strip = activity.findViewById(R.id.bottom_recycler_view);
        // The strip holds five items, but only adapter positions 1 to 3 are read as ColorDrawable
        // swatches.
        assertEquals(5, strip.getAdapter().getItemCount());
        int[] swatches = new int[3];
        for (int i = 0; i < 3; i++) {
            swatches[i] = ((android.graphics.drawable.ColorDrawable) strip.findViewHolderForAdapterPosition(i + 1).itemView.getBackground()).getColor();
        }
        // The HSV hues of the three expected swatches are about 327, 353 and 8 degrees. The
        // expected order therefore runs continuously through red across the 360 degree wrap, not
        // upward from 0.
        assertEquals(Color.rgb(130, 20, 80), swatches[0]);
        assertEquals(RUBY, swatches[1]);
        assertEquals(CORAL, swatches[2]);

        // Switching category replaces the product panel text.
        AppDriver.chooseCategory(activity, "BLUSH");
        assertEquals("Powder Blush", ((TextView) activity.findViewById(R.id.product_text_name)).getText().toString());
    }

    @Test
    public void placementStyleRerendersWithItsPreset() throws Exception {
        MainActivity activity = AppDriver.start(true);
        AppDriver.pickPhoto(activity, true);
        AppDriver.chooseCategory(activity, "EYELINER");
        // This point is only drawn by the winged preset: it stays SKIN under the style the
        // category opens with.
        int wingX = 290, wingY = 193;
        assertColorNear(SKIN, processedPixel(activity, wingX, wingY));

        // The style list is the first child of the scrollbar container, not the container itself.
        RecyclerView styles = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.top_placement_style_scrollbar)).getChildAt(0);
        AppDriver.tapEntry(styles, "WINGED");
        assertColorNear(over(ESPRESSO, 80), processedPixel(activity, wingX, wingY));
    }

    @Test
    public void choosingALookAppliesAllItsProducts() throws Exception {
        MainActivity activity = AppDriver.start(true);
        AppDriver.pickPhoto(activity, true);
        AppDriver.chooseCategory(activity, "LOOKS");
        RecyclerView strip = activity.findViewById(R.id.bottom_recycler_view);
        // The strip holds three looks plus two further items. Positions 1 to 3 are the look
        // entries, and each must show an image.
        assertEquals(3 + 2, strip.getAdapter().getItemCount());
        // Before any look is chosen, the name reads YOUR LOOK.
        assertEquals("YOUR LOOK", ((TextView) activity.findViewById(R.id.look_name)).getText().toString());
        for (int position = 1; position <= 3; position++) {
            assertNotNull(((ImageView) strip.findViewHolderForAdapterPosition(position).itemView).getDrawable());
        }

        strip.findViewHolderForAdapterPosition(3).itemView.performClick();
        // idle(1000) advances the main looper in 63 steps of 16 ms, so the work the click posts
        // runs before the checks.
        TestSupport.idle(1000);
        assertEquals("Daytime Natural", ((TextView) activity.findViewById(R.id.look_name)).getText().toString());
        // The look layers lip colour and blush over its foundation. Each expected pixel passes the
        // product colour to over with the foundation result as base: CORAL at the lip point and
        // PEACH at (120, 270).
        int foundation = over(IVORY, 80);
        assertColorNear(over(CORAL, 80, foundation), processedPixel(activity, LIPS_X, LIPS_Y));
        assertColorNear(over(PEACH, 80, foundation), processedPixel(activity, 120, 270));
    }
}
