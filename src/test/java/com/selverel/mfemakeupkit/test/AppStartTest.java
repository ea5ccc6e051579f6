/*
 * Checks the first launch. With camera permission, a tap hides the onboarding screen, camera 0
 * opens, the catalogue load finishes and the category bar has 8 entries; a screenshot of the
 * window is saved. Without permission, the activity asks for CAMERA and opens no camera until a
 * granted result arrives. The fixed 360x640 dp mdpi screen keeps layout sizes the same on every
 * run.
 */
package com.selverel.mfemakeupkit.test;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app opens on the onboarding screen, a tap hides it, the camera opens and the
 * bundled catalogue fills the category bar. Saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStartTest {

    @Test
    public void startsAndLoadsTheCatalogue() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.addFrontCamera();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View onboarding = activity.findViewById(R.id.onboarding_screen);
        assertEquals(View.VISIBLE, onboarding.getVisibility());
        onboarding.performClick();
        assertEquals(View.GONE, onboarding.getVisibility());

        TestSupport.waitUntil("the catalogue", () -> activity.findViewById(R.id.loading_text).getVisibility() == View.GONE);
        // The last-opened id becomes 0 only once the activity has opened the front camera.
        TestSupport.waitUntil("the camera", () -> ShadowCamera.getLastOpenedCameraId() == 0);

        RecyclerView categories = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.bottom_category_scrollbar)).getChildAt(0);
        // The adapter counts all 8 categories; only the visible children are read below, so just
        // three names are required.
        assertEquals(8, categories.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < categories.getChildCount(); i++) {
            shown.add(((TextView) categories.getChildAt(i)).getText().toString());
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("LOOKS", "LIPSTICK", "BLUSH")));
        assertEquals("CONTOUR", Utils.getMakeupCategoryString(MFEMakeupProductCategory.Contour));

        TestSupport.screenshot(activity.getWindow().getDecorView(), "start");
    }

    @Test
    public void withoutPermissionTheCameraIsAskedFor() throws Exception {
        // lastOpenedCameraId is a static field, so a value from an earlier test could satisfy the
        // later check; -1 marks that no camera has opened since.
        ReflectionHelpers.setStaticField(ShadowCamera.class, "lastOpenedCameraId", -1);
        TestSupport.addFrontCamera();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // While the request is pending, no camera has been opened.
        assertEquals(-1, ShadowCamera.getLastOpenedCameraId());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted first, then the result is delivered with 0, the grant value,
        // for CAMERA.
        activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
        TestSupport.waitUntil("the camera", () -> ShadowCamera.getLastOpenedCameraId() == 0);
    }
}
