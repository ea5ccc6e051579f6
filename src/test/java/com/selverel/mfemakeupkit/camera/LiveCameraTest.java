/*
 * Runs the test app in live mode on a 360x640 mdpi screen, with a camera shadow that supplies JPEG
 * pictures, and feeds preview frames by hand through the camera shadow. openCamera reaches the
 * engine's camera controller by reflection and waits until it holds a camera that isn't released.
 * greyFrame builds an NV21 preview frame at one grey level. The tests check where a marked frame
 * lands in the view, that a tap leads through a countdown to the share page with the stored
 * picture, and that pausing and resuming the activity closes the camera and opens a new one with a
 * new framebuffer.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.mfemakeupkit.test.AppDriver;
import com.selverel.mfemakeupkit.test.MainActivity;
import com.selverel.mfemakeupkit.test.R;
import com.selverel.mfemakeupkit.test.TestSupport;
import com.selverel.mfemakeupkit.utils.MFEGLFramebuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import static com.selverel.mfemakeupkit.test.AppDriver.assertColorNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app in live mode: camera frames reach the view, a picture reaches the share page, and the
 * activity's pause and resume close and reopen the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ShadowJpegCamera.class)
public class LiveCameraTest {

    public static Camera openCamera(MainActivity activity) throws InterruptedException {
        // The engine and controller fields are read by name, so renaming them breaks this helper.
        Object controller = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "engine"), "cameraController");
        // Waits for both a camera and a false released flag, so a camera closed by pause doesn't
        // count.
        TestSupport.waitUntil("the camera", () -> ReflectionHelpers.getField(controller, "camera") != null
                && !((java.util.concurrent.atomic.AtomicBoolean) ReflectionHelpers.getField(controller, "released")).get());
        return ReflectionHelpers.getField(controller, "camera");
    }

    /**
     * An NV21 frame of one grey level.
     */
    public static byte[] greyFrame(Camera camera, int level) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width·height luma bytes followed by half as many interleaved chroma bytes: a
        // 640x480 preview gives 307,200 + 153,600 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) level);
        // Chroma 128 is neutral, so the frame is pure grey at the given luma level.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        return frame;
    }

    @Test
    public void cameraFramesReachTheMakeupView() throws Exception {
        MainActivity activity = AppDriver.start(true);
        Camera camera = openCamera(activity);
        // a grey frame whose sensor top-left quarter is white, marked like ShadowJpegCamera's picture
        byte[] frame = greyFrame(camera, 100);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Rows in the top half and columns in the left half: the sensor's top-left quarter is set
        // to 255.
        for (int y = 0; y < size.height / 2; y++) {
            Arrays.fill(frame, y * size.width, y * size.width + size.width / 2, (byte) 255);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        View view = activity.findViewById(R.id.main_makeup_view);
        final Bitmap[] shown = new Bitmap[1];
        // Redraws the view into a new bitmap until its centre is non-zero, which means a frame has
        // been drawn.
        TestSupport.waitUntil("a frame in the view", () -> {
            shown[0] = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new android.graphics.Canvas(shown[0]));
            return shown[0].getPixel(view.getWidth() / 2, view.getHeight() / 2) != 0;
        });
        // the mark lands bottom-right, as in the picture of that frame
        int left = view.getWidth() / 4, right = 3 * left, top = view.getHeight() / 4, bottom = 3 * top;
        assertColorNear(Color.WHITE, shown[0].getPixel(right, bottom));
        assertColorNear(Color.rgb(100, 100, 100), shown[0].getPixel(left, top));
        assertColorNear(Color.rgb(100, 100, 100), shown[0].getPixel(right, top));
        assertColorNear(Color.rgb(100, 100, 100), shown[0].getPixel(left, bottom));
    }

    @Test
    public void tapCountsDownThenSharesThePicture() throws Exception {
        MainActivity activity = AppDriver.start(true);
        openCamera(activity);
        View area = activity.findViewById(R.id.click_stealer_photo);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap on the photo area.
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdown_img).getVisibility());

        // Advances the clock 3.5 s so the countdown can run out before the wait for the share
        // page.
        TestSupport.idle(3500);
        TestSupport.waitUntil("the share page", () -> activity.findViewById(R.id.share_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.countdown_img).getVisibility());
        // The taken picture must also be written, non-empty, to the cache.
        assertTrue(new File(activity.getCacheDir(), "images/captured_image.jpg").length() > 0);
        Bitmap shared = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.share_img)).getDrawable()).getBitmap();
        // the 64x48 sensor picture, turned upright and mirrored for the front camera: its
        // top-left quarter lands bottom-right
        assertEquals(48, shared.getWidth());
        assertEquals(64, shared.getHeight());
        // (36, 48) and (12, 16) are the centres of the bottom-right and top-left quadrants of a
        // 48x64 bitmap.
        assertColorNear(Color.RED, shared.getPixel(36, 48));
        assertColorNear(Color.BLUE, shared.getPixel(12, 16));
    }

    @Test
    public void pauseClosesAndResumeReopensTheCamera() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The camera permission and a front camera go in before setup, so the activity can open a
        // camera as it starts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        TestSupport.addFrontCamera();
        MainActivity activity = controller.setup().get();
        Camera first = openCamera(activity);
        CameraController camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "engine"), "cameraController");
        // A first frame makes the controller create its framebuffer, which is kept to compare
        // against after reopening.
        shadowOf(first).invokePreviewCallback(greyFrame(first, 90));
        TestSupport.waitUntil("a framebuffer", () -> camera.framebuffer != null);
        MFEGLFramebuffer closed = camera.framebuffer;

        controller.pause();
        // Pausing must release the first camera.
        TestSupport.waitUntil("the camera to close", () -> shadowOf(first).isReleased());
        controller.resume();
        Camera second = openCamera(activity);
        // Resuming opens a new camera object rather than reusing the released one.
        assertTrue(first != second);
        shadowOf(second).invokePreviewCallback(greyFrame(second, 90));
        TestSupport.waitUntil("a framebuffer", () -> camera.framebuffer != null);
        assertTrue("the closed framebuffer is not reused", camera.framebuffer != closed);

        // A configuration change built from a copy of the current configuration; after it, a frame
        // must still produce a processed output.
        controller.configurationChange(new android.content.res.Configuration(activity.getResources().getConfiguration()));
        shadowOf(second).invokePreviewCallback(greyFrame(second, 90));
        TestSupport.idle(100);
        assertNotNull(AppDriver.output(activity)[1]);
    }
}
