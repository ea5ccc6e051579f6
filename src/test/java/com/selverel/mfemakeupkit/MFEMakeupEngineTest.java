/*
 * Drives the engine on a plain skin-coloured photo with a face placed through the detector shadow,
 * and reads the rendered output back. One test shows a look set before the run painting the lips,
 * and an empty look then repainting them away without a new run. The other shows that nothing is
 * painted until resources load, that loading them repaints the kept photo with the kept look, and
 * that a run without detection paints nothing. Callback events are gathered as strings so their
 * order can be compared in one assertion.
 */
package com.selverel.mfemakeupkit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.effects.MFEMakeupLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLook;
import com.selverel.mfemakeupkit.effects.MFEMakeupProduct;
import com.selverel.mfemakeupkit.test.TestSupport;
import com.selverel.mfemakeupkit.tracking.ShadowFaceDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.selverel.mfemakeupkit.test.AppDriver.SKIN;
import static com.selverel.mfemakeupkit.test.AppDriver.assertColorNear;
import static org.junit.Assert.assertEquals;

/**
 * The engine on photos: detection, then rendering, the current look kept and re-applied, and the
 * output handed back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class MFEMakeupEngineTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MFEMakeupEngine engine = new MFEMakeupEngine(activity, MFEMakeupEngine.Region.US);
    private final List<String> events = new ArrayList<>();
    private final Bitmap photo = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);

    @After
    public void noFace() {
        ShadowFaceDetector.clear();
    }

    private static MFEMakeupLook redLips() {
        MFEMakeupProduct red = new MFEMakeupProduct();
        red.color = Color.RED;
        MFEMakeupLook look = new MFEMakeupLook();
        look.lipLayer = new MFEMakeupLayer(red);
        return look;
    }

    private void runWithPhoto(boolean detectFace) throws InterruptedException {
        // Refilled before each run, so every run starts from plain skin.
        photo.eraseColor(SKIN);
        engine.startRunningWithPhoto(photo, detectFace, new MFEMakeupEngine.MFEMakeupEngineDetectionCallback() {
            @Override
            public void onMFEMakeupFinishedDetection(MFETrackingData trackingData) {
                // Records whether tracking found face points, which tells detected runs from
                // undetected ones.
                events.add("detected " + trackingData.hasFacePoints());
            }
        }, new MFEMakeupEngine.MFEMakeupEngineImageProcessedCallback() {
            @Override
            public void onMFEMakeupFinishedProcessingImage(MFETrackingData trackingData) {
                events.add("processed");
            }
        });
        // Returns only after the processed callback, so output() reads a finished render.
        TestSupport.waitUntil("the photo", () -> events.contains("processed"));
    }

    private Bitmap[] output() throws InterruptedException {
        // A one-slot holder, since the anonymous handler can only write through an effectively
        // final variable.
        final Bitmap[][] result = new Bitmap[1][];
        engine.captureOutputWithCompletionHandler(new MFEMakeupEngine.CaptureOutputCompletionHandler() {
            @Override
            public void onCapturedOutput(Bitmap original, Bitmap processed) {
                result[0] = new Bitmap[] { original, processed };
            }
        });
        TestSupport.waitUntil("the output", () -> result[0] != null);
        return result[0];
    }

    @Test
    public void photoIsTrackedThenRenderedWithTheLook() throws Exception {
        ShadowFaceDetector.place(200, 200, 100);
        // Resources and the look go in before the run, so the first render can already paint the
        // lips.
        engine.loadResources(activity, null);
        engine.setMakeupLook(redLips());
        runWithPhoto(true);
        assertEquals("[detected true, processed]", events.toString());
        Bitmap[] output = output();
        // (200, 315) is where the test expects the lip layer: skin in the original, red in the
        // processed frame.
        assertColorNear(SKIN, output[0].getPixel(200, 315));
        assertColorNear(Color.RED, output[1].getPixel(200, 315));

        engine.setMakeupLook(new MFEMakeupLook());
        // No new run here: setting the look alone re-renders the kept photo within the 100 ms
        // given.
        TestSupport.idle(100);
        assertColorNear(SKIN, output()[1].getPixel(200, 315));
    }

    @Test
    public void withoutDetectionOrResourcesNothingIsPainted() throws Exception {
        ShadowFaceDetector.place(200, 200, 100);
        engine.setMakeupLook(redLips());
        runWithPhoto(true);
        // With a face but no resources, the look leaves the photo untouched.
        assertColorNear(SKIN, output()[1].getPixel(200, 315));
        final boolean[] loaded = new boolean[1];
        engine.loadResources(activity, new MFEMakeupEngine.LoadResourcesCompletionHandler() {
            @Override
            public void onLoadResourcesCompleted() {
                loaded[0] = true;
            }
        });
        TestSupport.waitUntil("the resources", () -> loaded[0]);
        // Loading resources re-renders the last photo with the look already set, again without
        // another run.
        assertColorNear(Color.RED, output()[1].getPixel(200, 315));

        events.clear();
        // The same photo without detection reports no face points, so the lips are not painted.
        runWithPhoto(false);
        assertEquals("[detected false, processed]", events.toString());
        assertColorNear(SKIN, output()[1].getPixel(200, 315));
    }
}
