/*
 * Exercises MFEMakeupTutorialController against the bundled catalogue. A helper loads the offline
 * products, looks and images into the shared MFEMakeupCMS and returns look 1, whose tutorial is
 * played. One test follows listeners, step selection, pause, resume and stop across a native
 * teardown and re-init. The other checks that invalid play options are refused while the stored
 * ones are kept. Each test pairs initNative with destroyNative.
 */
package com.selverel.mfemakeupkit.tutorials;

import android.content.Context;

import com.selverel.mfemakeupkit.cms.MFEMakeupCMS;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSException;
import com.selverel.mfemakeupkit.cms.MFEMakeupCMSLook;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.test.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The tutorial controller on its native library stand-in, playing a look of the bundled catalogue.
 * All its tests share one configuration: the library binds to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class MFEMakeupTutorialControllerTest {

    /**
     * MFEMakeupCMS is a shared singleton, so without this the next test would find the catalogue
     * already loaded.
     */
    @After
    public void clearCatalogue() {
        MFEMakeupCMS.sharedInstance().clearCache(RuntimeEnvironment.getApplication());
    }

    private static MFEMakeupCMSLook eveningGlam() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MFEMakeupCMS cms = MFEMakeupCMS.sharedInstance();
        cms.initializeCacheWithOfflineData(context, context.getAssets().open("offline_products.json"),
                context.getAssets().open("offline_looks.json"), context.getAssets().open("offline_images.zip"));
        // A one-element array lets the anonymous handler set a flag that the lambda below reads.
        final boolean[] loaded = new boolean[1];
        cms.loadCachedData(context, new MFEMakeupCMS.LoadDataCompletionHandler() {
            @Override
            public void onLoadDataCompleted(boolean success, MFEMakeupCMSException error) {
                loaded[0] = success;
            }
        });
        // Completion arrives through the main looper, which waitUntil pumps. A load that reports
        // failure never sets the flag, so the wait fails after ten seconds.
        TestSupport.waitUntil("the catalogue", () -> loaded[0]);
        return cms.getLookForID(1);
    }

    @Test
    public void playsALooksStepsUntilStopped() throws Exception {
        MFEMakeupTutorialController controller = new MFEMakeupTutorialController();
        controller.initNative();
        final List<String> changes = new ArrayList<>();
        // Records the category of the current step on every notification.
        MFEMakeupTutorialController.StateChangedListener listener = new MFEMakeupTutorialController.StateChangedListener() {
            @Override
            public void onStateChanged(MFEMakeupTutorialController changed) {
                changes.add(changed.getCurrentStepCategory().name());
            }
        };
        controller.addStateChangedListener(listener);
        // The same listener is registered twice; the single [Lip] entry after start shows it is
        // notified once.
        controller.addStateChangedListener(listener);
        // This listener removes itself from inside its own callback, so dispatch must cope with a
        // listener leaving mid-notification.
        MFEMakeupTutorialController.StateChangedListener once = new MFEMakeupTutorialController.StateChangedListener() {
            @Override
            public void onStateChanged(MFEMakeupTutorialController changed) {
                changed.removeStateChangedListener(this);
            }
        };
        controller.addStateChangedListener(once);
        assertTrue(controller.isEmpty());

        controller.start(eveningGlam().tutorial);
        assertFalse(controller.isEmpty());
        assertEquals("[Lip]", changes.toString());
        // a new native state gets the tutorial on the next draw
        ReflectionHelpers.callInstanceMethod(controller, "getMakeupLookNative", ReflectionHelpers.ClassParameter.from(long.class, 0L));
        controller.destroyNative();
        controller.initNative();
        assertTrue(ReflectionHelpers.<AtomicBoolean>getField(controller, "mTutorialModified").get());
        MFEMakeupTutorialPlayOptions options = controller.getPlayOptions();
        // Step 2 of this look is the eyeliner step. Step 5 lies past its steps, so the category
        // reads Undefined.
        options.step = 2;
        controller.setPlayOptions(options);
        assertEquals(MFEMakeupProductCategory.EyeLiner, controller.getCurrentStepCategory());
        options.step = 5;
        controller.setPlayOptions(options);
        assertEquals(MFEMakeupProductCategory.Undefined, controller.getCurrentStepCategory());

        controller.pause();
        controller.resume();
        // The listener is removed before stop, so the three recorded changes cover only events up
        // to resume.
        controller.removeStateChangedListener(listener);
        controller.stop();
        assertTrue(controller.isEmpty());
        assertEquals(3, changes.size());
        controller.destroyNative();
        // A second destroyNative in a row must not throw.
        controller.destroyNative();
    }

    @Test
    public void badPlayOptionsAreRefusedAndTheOldOnesKept() {
        MFEMakeupTutorialController controller = new MFEMakeupTutorialController();
        controller.initNative();
        // Fresh options keep their default stepAnimationDuration of 2.0, which the checks below
        // expect to survive.
        MFEMakeupTutorialPlayOptions options = new MFEMakeupTutorialPlayOptions();
        options.step = 3;
        controller.setPlayOptions(options);
        MFEMakeupTutorialPlayOptions bad = controller.getPlayOptions();
        bad.stepAnimationDuration = 0f;
        try {
            // A zero step duration is refused with IllegalArgumentException.
            controller.setPlayOptions(bad);
            fail("a step of no duration was taken");
        } catch (IllegalArgumentException expected) {
        }
        // Each bad value starts from a fresh getPlayOptions, so only one field is invalid per
        // attempt.
        bad = controller.getPlayOptions();
        bad.delayBeforeRepeat = -1f;
        try {
            controller.setPlayOptions(bad);
            fail("a negative delay was taken");
        } catch (IllegalArgumentException expected) {
        }
        // The refused sets left the stored options as they were: step 3 and the default duration
        // of 2.0.
        assertEquals(3, controller.getPlayOptions().step);
        assertEquals(2.0f, controller.getPlayOptions().stepAnimationDuration, 0f);
        // Passing null resets to default options, whose step is 0.
        controller.setPlayOptions(null);
        assertEquals(0, controller.getPlayOptions().step);
        controller.destroyNative();
    }
}
