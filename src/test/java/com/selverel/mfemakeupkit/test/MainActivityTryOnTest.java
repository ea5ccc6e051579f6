package com.selverel.mfemakeupkit.test;

import android.graphics.Color;

import com.selverel.mfemakeupkit.tracking.ShadowFaceDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    private static final int RUBY = Color.rgb(200, 20, 40);

    @After
    public void noFace() {
        ShadowFaceDetector.clear();
    }

    @Test
    public void centreSwatchAppliesRemovesAndReapplies() throws Exception {
        MainActivity activity = AppDriver.start(true);
        AppDriver.pickPhoto(activity, true);
        assertColorNear(over(RUBY, 80), processedPixel(activity, LIPS_X, LIPS_Y));
        assertColorNear(SKIN, processedPixel(activity, LIPS_X, 20));

        AppDriver.centreSwatch(activity).performClick();
        assertColorNear(SKIN, processedPixel(activity, LIPS_X, LIPS_Y));

        AppDriver.centreSwatch(activity).performClick();
        assertColorNear(over(RUBY, 80), processedPixel(activity, LIPS_X, LIPS_Y));
    }
}
