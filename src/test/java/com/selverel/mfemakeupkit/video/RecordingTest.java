/*
 * Records through the whole app. Robolectric media codecs are registered for AVC video and AAC
 * audio, a live camera is fed grey frames, and a held touch on the photo area starts a recording,
 * keeps it across an activity pause and ends it. The resulting MP4 in the cache is scanned for
 * luma bytes matching the frames fed before and after the pause. The share page and its video view
 * are then checked, including that back and a later pause leave the video stopped.
 */
package com.selverel.mfemakeupkit.video;

import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.selverel.mfemakeupkit.camera.LiveCameraTest;
import com.selverel.mfemakeupkit.test.AppDriver;
import com.selverel.mfemakeupkit.test.MainActivity;
import com.selverel.mfemakeupkit.test.R;
import com.selverel.mfemakeupkit.test.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Holding the photo area records a video of the processed frames and the microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RecordingTest {

    /**
     * Host encoders that keep the first 64 bytes of each input, as a stand-in for compression.
     */
    @Before
    public void encoders() {
        // Copies at most 64 bytes of each input buffer to the output, so each encoded sample
        // begins with the input's first bytes.
        ShadowMediaCodec.CodecConfig.Codec firstBytes = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] kept = new byte[Math.min(64, in.remaining())];
                in.get(kept);
                out.put(kept);
            }
        };
        // The same codec body serves both encoders; they differ only in the first CodecConfig
        // argument.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(2 << 20, 64, firstBytes));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 64, firstBytes));
    }

    private static void touch(View view, int action) {
        // Down time equals event time, and the touch lands at (10, 10) inside the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /**
     * Feeds frames of the given grey levels to the open camera, 100 ms apart.
     */
    private static void feedFrames(Camera camera, int firstLevel, int count) throws InterruptedException {
        for (int frame = 0; frame < count; frame++) {
            // Each frame's level is one above the last. The looper then advances 100 ms, 112 in
            // practice, and a real 20 ms sleep lets encoder threads run.
            shadowOf(camera).invokePreviewCallback(LiveCameraTest.greyFrame(camera, firstLevel + frame));
            TestSupport.idle(100);
            Thread.sleep(20);
        }
    }

    private static boolean holdsLevelBetween(byte[] video, int low, int high) {
        // b & 0xff reads each signed byte as a value from 0 to 255 before comparing.
        for (byte b : video) {
            if ((b & 0xff) >= low && (b & 0xff) <= high) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void holdRecordsAcrossAPauseAndSharesTheVideo() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.startController(true);
        MainActivity activity = controller.get();
        Camera camera = LiveCameraTest.openCamera(activity);
        // One frame at level 20 is fed before recording; its luma of 16 + 20*219/255 = 33 lies
        // outside both ranges checked later.
        feedFrames(camera, 20, 1);

        View area = activity.findViewById(R.id.click_stealer_photo);
        touch(area, MotionEvent.ACTION_DOWN);
        // The press must last about a second before recording starts and the timer shows.
        TestSupport.idle(1100);
        TextView timer = activity.findViewById(R.id.video_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        feedFrames(camera, 100, 5);
        // Resuming the activity reopens the camera, which is why openCamera is called again below.
        controller.pause();
        TestSupport.idle(300);
        controller.resume();
        // The recorder is read from private fields of the activity's engine, so the test can see
        // when recording is running again.
        VideoRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "engine"), "videoRecorder");
        TestSupport.waitUntil("the recording to resume", () -> !recorder.paused.get() && recorder.videoEncoder.isStarted());
        feedFrames(LiveCameraTest.openCamera(activity), 150, 5);
        // The timer text must parse as an integer of at least 1.
        assertTrue(Integer.parseInt(timer.getText().toString()) >= 1);
        // Releasing the touch ends the recording and leads to the share page.
        touch(area, MotionEvent.ACTION_UP);

        TestSupport.waitUntil("the share page", () -> activity.findViewById(R.id.share_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_video_holder).getVisibility());
        VideoView shared = activity.findViewById(R.id.share_video);
        assertEquals(ShadowVideoView.START, shadowOf(shared).getCurrentVideoState());
        byte[] video = Files.readAllBytes(new File(activity.getCacheDir(), "videos/captured_video.mp4").toPath());
        // the host encoders keep each frame's first bytes: its grey level as luma
        assertTrue("frames before the pause", holdsLevelBetween(video, 16 + 100 * 219 / 255, 16 + 104 * 219 / 255));
        assertTrue("frames after the pause", holdsLevelBetween(video, 16 + 150 * 219 / 255, 16 + 154 * 219 / 255));

        // back closes the share page and its video, which stays stopped across a pause
        activity.onBackPressed();
        controller.pause();
        controller.resume();
        assertEquals(ShadowVideoView.STOP, shadowOf(shared).getCurrentVideoState());
    }
}
