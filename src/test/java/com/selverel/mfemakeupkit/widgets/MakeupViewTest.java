/*
 * Checks, under Robolectric, that with no zoom area the makeup view's crop region is the frame
 * cut, centred, to the view's aspect.
 */
package com.selverel.mfemakeupkit.widgets;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

/**
 * The makeup view: which part of the frame it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeupViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void zoomAreaNoneShowsTheFrameCutToTheViewsAspect() {
        ZoomAreaRectProvider provider = new ZoomAreaRectProvider(new MFEMakeupView(activity, null));
        // A 400-by-200 size against a square 100-by-100 keeps the middle half across (0.25 to
        // 0.75) and the full height; in the next case, 400-by-500 keeps 400/500 = 0.8 of the
        // height, centred as 0.1 to 0.9.
        assertArrayEquals(new float[] { 0.25f, 0f, 0.75f, 1f }, provider.calculateCropRegion(400, 200, 100, 100, null, null), 1e-6f);
        assertArrayEquals(new float[] { 0f, 0.1f, 1f, 0.9f }, provider.calculateCropRegion(400, 500, 100, 100, null, null), 1e-6f);
    }
}
