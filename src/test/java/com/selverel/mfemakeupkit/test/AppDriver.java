/*
 * Test helpers that run MainActivity through its real UI. They start it past onboarding and the
 * catalogue load, feed it a generated gallery photo, tap entries in text bars, and read pixels
 * from the engine's processed frame. output() turns the engine's capture handler into a blocking
 * call, and the other readers build on it. The colour helpers compute the blends expected over
 * SKIN, and assertColorNear compares them with processed pixels within a small tolerance.
 */
package com.selverel.mfemakeupkit.test;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.mfemakeupkit.MFEMakeupEngine;
import com.selverel.mfemakeupkit.tracking.ShadowFaceDetector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity as a user would: start, pick a photo, tap views, read the engine's output.
 * The test photo is a plain skin-coloured 400x500 picture whose face, when placed, has its eyes at
 * y 200 around x 200, 100 pixels apart.
 */
public class AppDriver {
    public static final int SKIN = Color.rgb(200, 160, 140);
    /**
     * A point the tests read the lip colour from, for the face that pickPhoto places.
     */
    public static final int LIPS_X = 200, LIPS_Y = 315;

    public static MainActivity start(boolean cameraPermission) throws InterruptedException {
        return startController(cameraPermission).get();
    }

    public static ActivityController<MainActivity> startController(boolean cameraPermission) throws InterruptedException {
        // The permission is granted before the activity is built, so it can open the camera
        // without asking.
        if (cameraPermission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // A front camera must be registered before setup, which is when the activity looks for a
        // camera.
        TestSupport.addFrontCamera();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        activity.findViewById(R.id.onboarding_screen).performClick();
        // Waits for the loading text to go, then idles 500 ms more before handing the controller
        // back.
        TestSupport.waitUntil("the catalogue", () -> activity.findViewById(R.id.loading_text).getVisibility() == View.GONE);
        TestSupport.idle(500);
        return controller;
    }

    /**
     * Picks the test photo from the gallery; withFace places a face on it first.
     */
    public static void pickPhoto(MainActivity activity, boolean withFace) throws Exception {
        if (withFace) {
            // Places a face with its eyes at y 200, centred on x 200 and 100 px apart; clear()
            // makes the next detection find no face.
            ShadowFaceDetector.place(200, 200, 100);
        } else {
            ShadowFaceDetector.clear();
        }
        Bitmap photo = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(SKIN);
        // The photo is written as PNG so the file decodes to exactly SKIN, with none of JPEG's
        // loss.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.gallery_button).performClick();
        // The gallery button starts a pick activity; that intent is answered with RESULT_OK and
        // the file's Uri, as a picker would.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Polls until the engine's newest original frame is 400 wide, the photo's width, since a
        // frame of any other width is not the photo yet; gives up after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (output(activity)[0] == null || output(activity)[0].getWidth() != 400) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the photo never reached the engine");
            }
        }
    }

    /**
     * The engine's newest frame, {original, processed}.
     */
    public static Bitmap[] output(MainActivity activity) throws InterruptedException {
        // A nested array lets the anonymous handler set the {original, processed} pair.
        final Bitmap[][] result = new Bitmap[1][];
        activity.engine.captureOutputWithCompletionHandler(new MFEMakeupEngine.CaptureOutputCompletionHandler() {
            @Override
            public void onCapturedOutput(Bitmap original, Bitmap processed) {
                result[0] = new Bitmap[] { original, processed };
            }
        });
        TestSupport.waitUntil("the output", () -> result[0] != null);
        return result[0];
    }

    public static int processedPixel(MainActivity activity, int x, int y) throws InterruptedException {
        // Idles 100 ms first so a change just made can reach the engine before the frame is read.
        TestSupport.idle(100);
        return output(activity)[1].getPixel(x, y);
    }

    /**
     * The swatch in the centre slot of the product strip.
     */
    public static View centreSwatch(MainActivity activity) {
        RecyclerView strip = activity.findViewById(R.id.bottom_recycler_view);
        View card = activity.findViewById(R.id.bottom_product_card);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            // The centre slot is found by size: the first child whose layout width equals the
            // bottom product card's width is returned.
            if (child.getLayoutParams().width == card.getWidth()) {
                return child;
            }
        }
        throw new AssertionError("no swatch in the centre");
    }

    /**
     * Taps the entry of the category bar with the given text and lets the bar settle on it.
     */
    public static void chooseCategory(MainActivity activity, String name) {
        // The category bar's RecyclerView is the first child of the scrollbar container.
        tapEntry((RecyclerView) ((ViewGroup) activity.findViewById(R.id.bottom_category_scrollbar)).getChildAt(0), name);
    }

    public static void assertColorNear(int expected, int actual) {
        // Each channel may differ by up to 4, which absorbs rounding in blending and scaling;
        // alpha is not compared.
        int tolerance = 4;
        if (Math.abs(Color.red(expected) - Color.red(actual)) > tolerance
                || Math.abs(Color.green(expected) - Color.green(actual)) > tolerance
                || Math.abs(Color.blue(expected) - Color.blue(actual)) > tolerance) {
            throw new AssertionError("expected " + Integer.toHexString(expected) + " but was " + Integer.toHexString(actual));
        }
    }

    /**
     * colour at amount percent over the skin.
     */
    public static int over(int color, int amount) {
        return over(color, amount, SKIN);
    }

    public static int over(int color, int amount, int base) {
        // Blends each channel linearly. For example, RUBY (200,20,40) at amount 80 over SKIN
        // (200,160,140) gives (200, 0.8*20+0.2*160=48, 0.8*40+0.2*140=60).
        float a = amount / 100f;
        return Color.rgb(Math.round(Color.red(color) * a + Color.red(base) * (1 - a)),
                Math.round(Color.green(color) * a + Color.green(base) * (1 - a)),
                Math.round(Color.blue(color) * a + Color.blue(base) * (1 - a)));
    }

    /**
     * Taps the entry with the given text in a bar of text entries and lets the bar settle.
     */
    public static void tapEntry(RecyclerView bar, String text) {
        // Runs up to 10 rounds: look for the text among the visible children, and if it is absent,
        // tap the last visible entry to scroll the bar further, then look again.
        for (int tries = 0; tries < 10; tries++) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                // Every child of the bar is assumed to be a TextView; any other view type would
                // fail the cast.
                android.widget.TextView entry = (android.widget.TextView) bar.getChildAt(i);
                if (entry.getText().toString().equals(text)) {
                    entry.performClick();
                    TestSupport.idle(1000);
                    return;
                }
            }
            // not on screen yet: bring the last entry shown to the centre
            bar.getChildAt(bar.getChildCount() - 1).performClick();
            TestSupport.idle(1000);
        }
        // Reached only after all 10 rounds have passed without finding the text.
        throw new AssertionError("no entry " + text);
    }
}
