/*
 * Drives camera or photo input, face tracking, makeup rendering and frame fan-out, all around one
 * HandlerThread. Camera frames arrive through faceTrackedListener and photos through
 * startRunningWithPhoto; both end in processFrame. processFrame renders with the current look and
 * parameters, or copies the frame before loadResources has run. It then keeps the result as the
 * newest frame and submits it to every FrameTask. Setting the look or parameters, or adding a
 * task, reposts the newest frame so the change shows without waiting for the camera. Results for
 * the caller are posted to the main looper.
 */
package com.selverel.mfemakeupkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selverel.mfemakeupkit.camera.CameraController;
import com.selverel.mfemakeupkit.data.MFEMakeupRenderingParameters;
import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.effects.MFEMakeupLook;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.tracking.FaceTracker;
import com.selverel.mfemakeupkit.utils.MFEImage;
import com.selverel.mfemakeupkit.video.MFEVideoRecordingError;
import com.selverel.mfemakeupkit.video.VideoRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts a makeup look on the face in camera frames or in a photo. Frames are tracked and rendered
 * on the engine's render thread and handed to every registered FrameTask (views, the video
 * recorder); callbacks reach the caller on the main thread.
 */
public class MFEMakeupEngine
{
    public enum Region
    {
        US,
        Europe,
        China
    }

    public interface LoadResourcesCompletionHandler
    {
        void onLoadResourcesCompleted();
    }

    public interface TakePictureCameraParametersCallback
    {
        void onTakePictureFromCameraSetCameraParameters(Camera.Parameters parameters);
    }

    public interface TakePictureFromCameraCompletionHandler
    {
        void onTakePictureFromCameraDone(Bitmap original, Bitmap processed, Throwable error);
    }

    public interface CaptureOutputCompletionHandler
    {
        void onCapturedOutput(Bitmap original, Bitmap processed);
    }

    public interface RecordVideoOutputCompletionHandler
    {
        void onVideoRecorded(File videoFile, boolean canceled, long startTime, long endTime, List<MFEVideoRecordingError> errors);
    }

    public interface MFEMakeupEngineDetectionCallback
    {
        void onMFEMakeupFinishedDetection(MFETrackingData trackingData);
    }

    public interface MFEMakeupEngineImageProcessedCallback
    {
        void onMFEMakeupFinishedProcessingImage(MFETrackingData trackingData);
    }

    /**
     * Started in the constructor. Camera, tracking and rendering work runs on its looper through
     * renderHandler.
     */
    private final HandlerThread renderThread = new HandlerThread("MFEMakeupEngine");
    private final Handler renderHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MFEMakeupRenderer renderer = new MFEMakeupRenderer();
    private final FaceTracker faceTracker = new FaceTracker();
    private final CameraController cameraController;
    /**
     * Copy-on-write, so the render thread can iterate in processFrame and in the error listener
     * while other threads add or remove tasks, without locking.
     */
    private final CopyOnWriteArrayList<FrameTask> frameTasks = new CopyOnWriteArrayList<>();
    /**
     * Non-null only between startRecordingOutputToVideoFile and stopRecording. It is read and
     * written without synchronization.
     */
    private VideoRecorder videoRecorder;

    private volatile MFEMakeupLook look;
    /**
     * Replaced as a whole by setMakeupRenderingParameters; volatile so the render thread sees the
     * new object.
     */
    private volatile MFEMakeupRenderingParameters renderingParameters = new MFEMakeupRenderingParameters(false);
    /**
     * Set only on the render thread inside loadResources. Before that, processFrame shows plain
     * copies and takePicture renders without a look.
     */
    private volatile boolean resourcesLoaded = false;
    /**
     * Tells onPause and onResume whether to close and reopen the camera; a photo session leaves it
     * false.
     */
    private boolean runningWithCamera = false;

    // the newest frame, owned by the render thread
    private Bitmap lastOriginal;
    /**
     * Volatile, unlike its neighbours, because startRecordingOutputToVideoFile reads it off the
     * render thread to size the recording.
     */
    private volatile Bitmap lastProcessed;
    private MFETrackingData lastTrackingData;

    private final CameraController.FaceTrackedListener faceTrackedListener = new CameraController.FaceTrackedListener() {
        @Override
        public void onFaceTrackedOnCameraFrame(MFETrackingData trackingData) {
            // the camera rewrites its bitmap with each frame, so the frame tasks get a copy
            processFrame(trackingData.getImage().bitmap.copy(Bitmap.Config.ARGB_8888, false), trackingData);
        }
    };

    /**
     * The region only matters to the kit's CMS, which is given it on each update.
     */
    public MFEMakeupEngine(Context context, Region region)
    {
        // The thread must be started before getLooper, which otherwise gives no looper for the
        // Handler.
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Every render-thread message goes to the camera controller. The callback reads
                // cameraController only when a message arrives, and by then the constructor has
                // assigned it.
                return cameraController.handleMessage(message);
            }
        });
        cameraController = new CameraController(new CameraController.HandlerProvider() {
            @Override
            public Handler getHandler() {
                return renderHandler;
            }
        }, renderer, faceTracker, new CameraController.ErrorListener() {
            @Override
            public void onCameraErrors(boolean isFatal, ArrayList<Throwable> errors) {
                // Camera errors fan out to every registered task on the render thread. A fatal one
                // comes after the controller has closed itself in open.
                for (FrameTask task : frameTasks) {
                    task.onErrors(isFatal, errors);
                }
            }
        });
    }

    public void setMakeupRenderingParameters(MFEMakeupRenderingParameters parameters)
    {
        renderingParameters = parameters;
        // Reposts the newest frame, so the new parameters (for example drawFacePoints) show at
        // once even when the camera is stopped or a photo is shown.
        rerenderLastFrame();
    }

    /**
     * Makes the renderer ready; until then frames are shown without makeup. The handler, when
     * given, is called on the main thread.
     */
    public void loadResources(Context context, final LoadResourcesCompletionHandler handler)
    {
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the render thread after any frames already queued, so from here on
                // processFrame uses the renderer. The newest frame is re-rendered at once with the
                // makeup.
                resourcesLoaded = true;
                processLastFrame();
                if (handler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLoadResourcesCompleted();
                        }
                    });
                }
            }
        });
    }

    /**
     * The look is painted on every later frame and on the current one at once.
     */
    public void setMakeupLook(MFEMakeupLook look)
    {
        this.look = look;
        rerenderLastFrame();
    }

    public void addFrameTask(FrameTask task)
    {
        // addIfAbsent keeps a task from being fed twice. The rerender gives a new task the current
        // frame at once instead of waiting for the next camera frame.
        frameTasks.addIfAbsent(task);
        rerenderLastFrame();
    }

    public void removeFrameTask(FrameTask task)
    {
        // No rerender follows. A delivery already posted for this task may still reach its output.
        frameTasks.remove(task);
    }

    private void rerenderLastFrame()
    {
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                processLastFrame();
            }
        });
    }

    private void processLastFrame()
    {
        // Does nothing before the first frame, while lastOriginal is still null.
        if (lastOriginal != null) {
            processFrame(lastOriginal, lastTrackingData);
        }
    }

    // render thread
    private void processFrame(Bitmap original, MFETrackingData trackingData)
    {
        // Before resources load, a copy is still made, so processed is never the same object as
        // original.
        Bitmap processed = resourcesLoaded
                ? renderer.render(original, trackingData, look, renderingParameters)
                : original.copy(Bitmap.Config.ARGB_8888, false);
        // Stored before the fan-out, so a rerender or capture queued behind this call sees this
        // frame. The original bitmap is kept, not copied, which is why camera frames are copied in
        // faceTrackedListener.
        lastOriginal = original;
        lastProcessed = processed;
        lastTrackingData = trackingData;
        for (FrameTask task : frameTasks) {
            // Every task gets the same processed bitmap object, and category is always Undefined
            // from here.
            task.submit(original, processed, trackingData, MFEMakeupProductCategory.Undefined);
        }
    }

    private static int displayRotationDegrees(Activity activity)
    {
        // The display's rotation constants 0..3 turn into degrees by ×90; for example ROTATION_270
        // (3) gives 270.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    public void startRunningWithCamera(Activity activity)
    {
        runningWithCamera = true;
        // The camera opens later, on the render thread. The controller ignores a start while it is
        // already open.
        cameraController.start(displayRotationDegrees(activity), faceTrackedListener);
    }

    /**
     * Stops the camera and shows the photo instead. With detectFace the face tracker looks for a
     * face on it; without, the photo is taken to have none. The detection callback gets the
     * tracking data, then the look is painted and the processed callback follows.
     */
    public void startRunningWithPhoto(final Bitmap photo, final boolean detectFace, final MFEMakeupEngineDetectionCallback detectionCallback, final MFEMakeupEngineImageProcessedCallback processedCallback)
    {
        runningWithCamera = false;
        // stop is posted before the photo runnable, so the camera closes first; camera frames
        // handled after that are dropped by the controller's released check.
        cameraController.stop();
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                MFEImage image = new MFEImage(photo);
                final MFETrackingData trackingData = detectFace ? faceTracker.detect(image, 0) : new MFETrackingData(image, 0);
                // The detection callback is posted before rendering begins and the processed
                // callback only after processFrame returns, so on the main thread detection always
                // comes first.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (detectionCallback != null) {
                            detectionCallback.onMFEMakeupFinishedDetection(trackingData);
                        }
                    }
                });
                processFrame(photo, trackingData);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (processedCallback != null) {
                            processedCallback.onMFEMakeupFinishedProcessingImage(trackingData);
                        }
                    }
                });
            }
        });
    }

    /**
     * mirror says the picture comes from the mirrored front camera. The handler gets the upright
     * picture and the picture with the look, or the error.
     */
    public void takePictureFromCameraWithCompletionHandler(boolean mirror, TakePictureCameraParametersCallback parametersCallback, final TakePictureFromCameraCompletionHandler handler)
    {
        cameraController.takePicture(mirror, parametersCallback, new CameraController.PictureListener() {
            @Override
            public void onPictureResult(final Bitmap picture, final Throwable error) {
                renderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses faces detected on the full picture rather than the last camera
                        // tracking. It passes a null look until resources load, so no makeup is
                        // painted then. A null picture skips rendering, and the error is passed
                        // through.
                        final Bitmap processed = picture == null ? null : renderer.render(picture,
                                faceTracker.detect(new MFEImage(picture), 0), resourcesLoaded ? look : null, renderingParameters);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // handler is called without a null check, so it is required.
                                handler.onTakePictureFromCameraDone(picture, processed, error);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Copies of the newest frame without and with makeup; both null before the first frame.
     */
    public void captureOutputWithCompletionHandler(final CaptureOutputCompletionHandler handler)
    {
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                // The original is copied so the caller cannot change the frame the engine
                // rerenders. lastProcessed is handed over as is, the same object the frame tasks
                // received.
                final Bitmap original = lastOriginal != null ? lastOriginal.copy(Bitmap.Config.ARGB_8888, false) : null;
                final Bitmap processed = lastProcessed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onCapturedOutput(original, processed);
                    }
                });
            }
        });
    }

    /**
     * Records the processed frames, cut to the newest frame's size, and the microphone into an
     * MP4 file. A sequential recording encodes every frame; otherwise frames that come while the
     * encoder is busy are skipped.
     */
    public void startRecordingOutputToVideoFile(File file, boolean sequential)
    {
        // A second start while recording is ignored.
        if (videoRecorder != null) {
            return;
        }
        Bitmap frame = lastProcessed;
        // The size comes from the newest processed frame; before the first frame both sides are 0.
        videoRecorder = new VideoRecorder(file, frame != null ? frame.getWidth() : 0, frame != null ? frame.getHeight() : 0);
        videoRecorder.start(this, sequential);
    }

    /**
     * The handler gets the file, or null when nothing was recorded, on the main thread.
     */
    public void stopRecording(final RecordVideoOutputCompletionHandler handler)
    {
        if (videoRecorder == null) {
            // Without a recording the handler still gets an answer on the main thread: no file,
            // canceled true and an empty error list.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onVideoRecorded(null, true, 0, 0, new ArrayList<MFEVideoRecordingError>());
                }
            });
            return;
        }
        videoRecorder.stop(this, handler);
        // Cleared at once, so a new start is accepted after this returns.
        videoRecorder = null;
    }

    /**
     * Closes the camera and pauses a recording until onResume.
     */
    public void onPause()
    {
        if (runningWithCamera) {
            // Only a camera session is stopped; a photo session keeps its newest frame.
            cameraController.stop();
        }
        if (videoRecorder != null) {
            videoRecorder.pause();
        }
    }

    public void onResume(Activity activity)
    {
        if (runningWithCamera) {
            cameraController.start(displayRotationDegrees(activity), faceTrackedListener);
        }
        if (videoRecorder != null) {
            videoRecorder.resume();
        }
    }

    /**
     * The camera image is turned to match the display's new rotation.
     */
    public void onConfigurationChanged(Activity activity)
    {
        // Affects frames processed after this; the camera stays open.
        cameraController.setDisplayRotation(displayRotationDegrees(activity));
    }
}
