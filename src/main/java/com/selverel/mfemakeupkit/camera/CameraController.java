/*
 * Manages the front camera and its GL objects, with every step run on the thread behind the
 * HandlerProvider's Handler. open creates the camera, an EGL context with a 1x1 pbuffer, an OES
 * texture and its SurfaceTexture. The camera's callbacks only store data and send messages, and
 * handleMessage does the work on that thread. For each preview frame the NV21 data is decoded to a
 * bitmap and given to the renderer. FrameRenderStep then draws it upright, and the result goes
 * with a frame id to the face tracker, whose output reaches the FaceTrackedListener. released
 * guards every step: it is true before open, after close and after a failed open.
 */
package com.selverel.mfemakeupkit.camera;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import com.selverel.mfemakeupkit.MFEMakeupEngine;
import com.selverel.mfemakeupkit.MFEMakeupRenderer;
import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.tracking.FaceTracker;
import com.selverel.mfemakeupkit.utils.MFEGLFramebuffer;
import com.selverel.mfemakeupkit.utils.MFEImage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the front camera on the engine's render thread: an EGL context with an OES texture and a
 * SurfaceTexture for the preview; each preview frame is rendered upright into an MFEImage and
 * sent through the face tracker to the FaceTrackedListener.
 */
public class CameraController {

    public interface HandlerProvider {
        Handler getHandler();
    }

    public interface FaceTrackedListener {
        void onFaceTrackedOnCameraFrame(MFETrackingData trackingData);
    }

    public interface PictureListener {
        void onPictureResult(Bitmap picture, Throwable error);
    }

    public interface ErrorListener {
        void onCameraErrors(boolean isFatal, ArrayList<Throwable> errors);
    }

    // render thread messages: the SurfaceTexture has a frame, preview data arrived, restart the
    // preview after a picture
    static final int MSG_TEXTURE_FRAME = 11;
    static final int MSG_PREVIEW_FRAME = 12;
    static final int MSG_RESTART_PREVIEW = 13;

    /**
     * Requested preview size. getOptimalPreviewSize chooses from what the camera offers, and the
     * size actually set is read back into previewSize.
     */
    private static final int PREFERRED_WIDTH = 1280;
    private static final int PREFERRED_HEIGHT = 720;

    /**
     * Starts true so the first open proceeds. open sets it false only after everything is built,
     * and close sets it true first, so callbacks that run during or after a close see it and stop.
     */
    final AtomicBoolean released = new AtomicBoolean(true);
    MFEGLFramebuffer framebuffer;
    final MFEMakeupRenderer renderer;
    final HandlerProvider handlerProvider;
    SurfaceTexture surfaceTexture;
    /**
     * Holds the OES texture name created in open for the SurfaceTexture.
     */
    final int[] textureIds = new int[1];

    private final FaceTracker faceTracker;
    private final FaceTrackingListener trackingListener = new FaceTrackingListener(this);
    private final ErrorListener errorListener;
    private FaceTrackedListener faceTrackedListener;
    private Camera camera;
    private Camera.Size previewSize;
    private ImageOrientation orientation;
    private volatile int displayRotationDegrees;
    /**
     * Holds only the newest preview buffer. If several callbacks come before the handler runs,
     * earlier buffers are replaced, and their extra messages find null and return.
     */
    private final AtomicReference<byte[]> newestPreviewData = new AtomicReference<>();
    /**
     * The previous frame's image, passed back into FrameRenderStep for the next frame; its texture
     * is deleted in close.
     */
    private MFEImage frameImage;
    /**
     * Grows by one per tracked frame and is not reset by close.
     */
    private long frameId = 0;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public CameraController(HandlerProvider handlerProvider, MFEMakeupRenderer renderer, FaceTracker faceTracker, ErrorListener errorListener) {
        this.handlerProvider = handlerProvider;
        this.renderer = renderer;
        this.faceTracker = faceTracker;
        this.errorListener = errorListener;
    }

    /**
     * Opens the camera unless it is open already; the listener gets every tracked frame.
     */
    public void start(final int displayRotationDegrees, final FaceTrackedListener listener) {
        handlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Assigned on the handler thread before open, so the orientation computed there
                // uses it. The listener is replaced even when the camera is already open.
                CameraController.this.displayRotationDegrees = displayRotationDegrees;
                faceTrackedListener = listener;
                open();
            }
        });
    }

    public void stop() {
        handlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    public void setDisplayRotation(final int displayRotationDegrees) {
        handlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                CameraController.this.displayRotationDegrees = displayRotationDegrees;
                // Orientation is recomputed at once, so frames processed after this message come
                // out upright for the new rotation.
                orientation = CameraHelper.getPreviewOrientation(true, displayRotationDegrees, MFEAndroidCameraParameters.CameraRotation.ROTATE_0);
            }
        });
    }

    /**
     * The parameters callback may change the camera parameters first; the listener gets the
     * upright picture, or the error.
     */
    public void takePicture(final boolean mirror, final MFEMakeupEngine.TakePictureCameraParametersCallback parametersCallback, final PictureListener listener) {
        handlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Reported at once on the handler thread when the camera is closed.
                if (released.get() || camera == null) {
                    listener.onPictureResult(null, new IllegalStateException("the camera is not running"));
                    return;
                }
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parametersCallback != null) {
                        parametersCallback.onTakePictureFromCameraSetCameraParameters(parameters);
                    }
                    // Parameters are applied even without a callback. A failure here or in
                    // takePicture goes to the listener, not the error listener.
                    camera.setParameters(parameters);
                    camera.takePicture(null, null, new PictureTakenCallback(CameraController.this, mirror, displayRotationDegrees, MFEAndroidCameraParameters.CameraRotation.ROTATE_0, listener));
                } catch (RuntimeException error) {
                    listener.onPictureResult(null, error);
                }
            }
        });
    }

    /**
     * Handles the render thread's camera messages; false for any other message.
     */
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_TEXTURE_FRAME:
                if (!released.get() && surfaceTexture != null) {
                    try {
                        // updateTexImage latches the newest preview image into the OES texture; it
                        // needs the EGL context that open made current on this thread.
                        surfaceTexture.updateTexImage();
                    } catch (RuntimeException error) {
                        reportErrors(false, error);
                    }
                }
                return true;
            case MSG_PREVIEW_FRAME:
                onPreviewFrame();
                return true;
            case MSG_RESTART_PREVIEW:
                // Ignored after close, so a picture finishing after a pause does not restart a
                // released camera.
                if (!released.get() && camera != null) {
                    camera.startPreview();
                }
                return true;
            default:
                return false;
        }
    }

    private void reportErrors(boolean isFatal, Throwable error) {
        ArrayList<Throwable> errors = new ArrayList<>();
        errors.add(error);
        errorListener.onCameraErrors(isFatal, errors);
    }

    private void open() {
        // Already open: nothing to do, so repeated starts such as onResume do not reopen the
        // camera.
        if (!released.get()) {
            return;
        }
        try {
            Integer cameraId = CameraHelper.findCameraId(true);
            if (cameraId == null) {
                throw new IllegalStateException("no front-facing camera");
            }
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // The preview size is set only when one is found; otherwise the camera's default stays
            // and is read back below.
            Camera.Size optimalSize = CameraHelper.getOptimalPreviewSize(PREFERRED_WIDTH, PREFERRED_HEIGHT, parameters);
            if (optimalSize != null) {
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                camera.setParameters(parameters);
            }
            previewSize = camera.getParameters().getPreviewSize();
            orientation = CameraHelper.getPreviewOrientation(true, displayRotationDegrees, MFEAndroidCameraParameters.CameraRotation.ROTATE_0);

            // The context must be current before glGenTextures and before the SurfaceTexture is
            // created on that texture.
            createEglContext();
            GLES20.glGenTextures(1, textureIds, 0);
            surfaceTexture = new SurfaceTexture(textureIds[0]);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture texture) {
                    sendFrameMessage(MSG_TEXTURE_FRAME);
                }
            });
            camera.setPreviewTexture(surfaceTexture);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    // Runs on the camera's callback thread. The data is only stored here and is
                    // decoded on the handler thread.
                    newestPreviewData.set(data);
                    sendFrameMessage(MSG_PREVIEW_FRAME);
                }
            });
            // Cleared just before startPreview, so the first callbacks pass the released checks.
            released.set(false);
            camera.startPreview();
        } catch (IOException | RuntimeException error) {
            // Any partial setup is torn down before the fatal report, leaving released true so a
            // later start can try again.
            close();
            reportErrors(true, error);
        }
    }

    private void sendFrameMessage(int what) {
        Handler handler = handlerProvider.getHandler();
        // No message is sent once released, so frames arriving during or after close are dropped.
        if (handler != null && !released.get()) {
            handler.sendEmptyMessage(what);
        }
    }

    private void createEglContext() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(eglDisplay, new int[] {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE }, 0, configs, 0, 1, numConfigs, 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        // The 1x1 pbuffer only gives the context a surface to be current on; frames are drawn into
        // the framebuffer, not this surface.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    private void onPreviewFrame() {
        // getAndSet(null) takes the buffer, so each buffer is handled once.
        byte[] data = newestPreviewData.getAndSet(null);
        if (released.get() || data == null || previewSize == null) {
            return;
        }
        ArrayList<Throwable> errors = new ArrayList<>();
        try {
            renderer.setCameraFrame(decodeNV21(data, previewSize.width, previewSize.height));
        } catch (IllegalArgumentException error) {
            reportErrors(false, error);
            return;
        }
        // When the orientation swaps dimensions, a 1280x720 preview becomes a 720x1280 image.
        int width = orientation.swapsDimensions() ? previewSize.height : previewSize.width;
        int height = orientation.swapsDimensions() ? previewSize.width : previewSize.height;
        MFEImage image = new FrameRenderStep(this, errors, width, height, orientation, GLES11Ext.GL_TEXTURE_EXTERNAL_OES).process(frameImage);
        // Render errors are collected in the list and reported together as non-fatal; a null image
        // skips tracking for this frame.
        if (!errors.isEmpty()) {
            errorListener.onCameraErrors(false, errors);
        }
        if (image == null) {
            return;
        }
        frameImage = image;
        HashMap<WeakReference<?>, MFEImage> imagesByListener = new HashMap<>();
        imagesByListener.put(new WeakReference<>(faceTrackedListener), image);
        // Frame ids rise with each frame handed to the tracker. Results go to trackingListener,
        // which was built with this controller.
        faceTracker.track(image, frameId++, imagesByListener, trackingListener);
    }

    /**
     * Converts a preview frame in the camera's default NV21 format (a full-size Y plane, then
     * interleaved V and U at half size) to a bitmap.
     */
    static Bitmap decodeNV21(byte[] data, int width, int height) {
        // NV21 needs width*height luma bytes plus half as many chroma bytes; for example, 1280x720
        // needs 1,382,400 bytes.
        if (data.length < width * height * 3 / 2) {
            throw new IllegalArgumentException("preview frame of " + data.length + " bytes is too short for " + width + "x" + height);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xff;
                // Each 2x2 block shares one V,U pair: row y>>1 of the chroma plane, with x rounded
                // down to even. For example, pixel (3,5) reads index w*h + 2*w + 2.
                int chroma = width * height + (y >> 1) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                // Full-range BT.601 conversion; each channel is rounded and clamped to 0..255.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private void close() {
        // Set first, so callbacks and queued messages that run after this see a closed camera.
        released.set(true);
        if (camera != null) {
            // The preview callback is cleared before release so no more data arrives.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        AtomicReference<SurfaceTexture> pendingTexture = new AtomicReference<>();
        AtomicInteger pendingTextureId = new AtomicInteger();
        // These tasks run synchronously here, in this order: swap the pending texture, delete
        // textures, then release the framebuffer.
        new PendingTextureSwapTask(this, pendingTexture, pendingTextureId).run();
        new TextureDeleteTask(this, pendingTexture, pendingTextureId).run();
        new FramebufferReleaseTask(this).run();
        if (frameImage != null && frameImage.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] { frameImage.textureId }, 0);
        }
        frameImage = null;
        // EGL is torn down only if open got as far as a display. The handles are reset afterwards,
        // so a second close skips this.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
