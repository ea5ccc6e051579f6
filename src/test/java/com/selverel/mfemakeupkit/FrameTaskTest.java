/*
 * Checks that a default frame task delivers only the newest of several frames submitted while its
 * output thread is busy, and that a sequential task delivers all of them in order. Every delivery
 * also checks the crop computed for a 100x50 output from 100x100 frames.
 */
package com.selverel.mfemakeupkit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * How frames reach a task's output while its thread is busy, and the default crop.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTaskTest {

    /**
     * Submits all frames, idles the main looper once, and returns what onFrame got, in order.
     */
    private static List<Bitmap> deliver(FrameTask task, Bitmap... frames) {
        final List<Bitmap> delivered = new ArrayList<>();
        task.setOutput(new FrameTask.Output() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public int getOutputWidth() {
                return 100;
            }

            @Override
            public int getOutputHeight() {
                return 50;
            }

            @Override
            public void onFrame(Bitmap original, Bitmap processed, float[] cropRegion, float[] textureCoordinates) {
                // A 2:1 output from a square frame keeps the full width and the middle half of the
                // height: top 0.25, bottom 0.75.
                assertArrayEquals(new float[] { 0f, 0.25f, 1f, 0.75f }, cropRegion, 1e-6f);
                delivered.add(processed);
            }
        });
        // the main looper is busy until idled, so every frame is pending at once
        for (Bitmap frame : frames) {
            task.submit(frame, frame, null, MFEMakeupProductCategory.Undefined);
        }
        ShadowLooper.idleMainLooper();
        return delivered;
    }

    @Test
    public void onlyASequentialTaskGetsEveryFrame() {
        Bitmap first = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap third = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // With three frames pending at once, the default task drops the first two.
        List<Bitmap> newestOnly = deliver(new FrameTask() { }, first, second, third);
        assertEquals(1, newestOnly.size());
        assertEquals(third, newestOnly.get(0));
        // Passing true makes the task sequential, so all three arrive, oldest first.
        List<Bitmap> all = deliver(new FrameTask(true) { }, first, second, third);
        assertEquals(3, all.size());
        assertEquals(first, all.get(0));
    }
}
