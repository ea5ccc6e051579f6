package com.selverel.mfemakeupkit.widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.selverel.mfemakeupkit.MFEMakeupEngine;
import com.selverel.mfemakeupkit.test.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.selverel.mfemakeupkit.test.AppDriver.assertColorNear;
import static org.junit.Assert.assertArrayEquals;

/**
 * The makeup views: which part of the frame they show and where the frame without makeup goes.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeupViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void zoomAreaNoneShowsTheFrameCutToTheViewsAspect() {
        ZoomAreaRectProvider provider = new ZoomAreaRectProvider(new MFEMakeupView(activity));
        assertArrayEquals(new float[] { 0.25f, 0f, 0.75f, 1f }, provider.calculateCropRegion(400, 200, 100, 100, null, null), 1e-6f);
        assertArrayEquals(new float[] { 0f, 0.1f, 1f, 0.9f }, provider.calculateCropRegion(400, 500, 100, 100, null, null), 1e-6f);
    }

    @Test
    public void beforeSideShowsTheOriginalOverItsShare() throws Exception {
        MFEBeforeAfterMakeupView view = new MFEBeforeAfterMakeupView(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        MFEMakeupEngine engine = new MFEMakeupEngine(activity, MFEMakeupEngine.Region.US);
        view.setup(engine);
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        engine.startRunningWithPhoto(photo, false, null, null);
        TestSupport.waitUntil("the frame", () -> view.processedFrame != null);
        TestSupport.idle(200);

        view.setDividerColor(Color.RED);
        view.setBeforeVisibleAmount(0.3f);
        view.setBeforeViewVisible(true);
        view.processedFrame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.processedFrame.eraseColor(Color.BLUE);
        int[][] expected = {
                // side, a point on the before side, a point on the other side, the divider
                { 0, 10, 50, 50, 50, 30, 50 },
                { 1, 90, 50, 50, 50, 70, 50 },
                { 2, 50, 10, 50, 50, 50, 30 },
                { 3, 50, 90, 50, 50, 50, 70 },
        };
        for (int[] side : expected) {
            view.beforeViewSide = MFEBeforeAfterMakeupView.BeforeViewSide.values()[side[0]];
            Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shown));
            assertColorNear(Color.GREEN, shown.getPixel(side[1], side[2]));
            assertColorNear(Color.BLUE, shown.getPixel(side[3], side[4]));
            assertColorNear(Color.RED, shown.getPixel(side[5], side[6]));
        }
    }
}
