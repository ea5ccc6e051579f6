/*
 * Lets Robolectric tests pass time on the main looper, either for a fixed span or until a
 * condition holds. It also registers a front camera and saves a PNG snapshot of a view. Both waits
 * advance the looper in 16 ms steps, so results that other threads post to the main queue get run.
 */
package com.selverel.mfemakeupkit.test;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Helpers for the app's tests: waiting for work that ends on the main looper, and screenshots.
 */
public class TestSupport {

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the wall clock, not the looper clock, so the ten seconds also bound
        // real waiting for background threads.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper advances before the first check, so work already queued when waitUntil is
            // called runs before the condition is first read.
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            // Sleeping briefly gives worker threads real time to post results between looper
            // steps.
            Thread.sleep(10);
        }
    }

    /**
     * Lets the given time pass on the main looper, running what falls due.
     */
    public static void idle(long millis) {
        // Time moves in whole 16 ms steps, so the span is rounded up to a multiple of 16. For
        // example, idle(100) runs 7 steps, 112 ms, and idle(0) runs none.
        for (long passed = 0; passed < millis; passed += 16) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    public static void addFrontCamera() {
        // Registers camera id 0 with ShadowCamera as front-facing with a 270 degree orientation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    public static File screenshot(View root, String name) throws IOException {
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and an existing file of the same name is
        // overwritten.
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
