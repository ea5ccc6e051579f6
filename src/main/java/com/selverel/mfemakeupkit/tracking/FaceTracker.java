/*
 * Finds at most one face per frame and turns it into tracking data. detect converts the frame's
 * bitmap into a form FaceDetector accepts and copies the face's mid point and eye distance. track
 * runs detect on the calling thread and passes the result, with the caller's per-listener image
 * map, to one listener.
 */
package com.selverel.mfemakeupkit.tracking;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.utils.MFEImage;
import com.selverel.mfemakeupkit.utils.TrackingResult;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Stand-in for the kit's native face tracker: android.media.FaceDetector finds the most confident
 * face, and its face points are the point between the eyes and the eye distance.
 */
public class FaceTracker {

    public interface TrackingListener {
        void dispatchTrackingData(TrackingResult result);
    }

    /**
     * The tracking data has no face points when the image holds no face.
     */
    public MFETrackingData detect(MFEImage image, long frameId) {
        MFETrackingData trackingData = new MFETrackingData(image, frameId);
        // A null image or bitmap falls through to width 0, so the early return below gives
        // tracking data without face points.
        Bitmap bitmap = image != null ? image.bitmap : null;
        // FaceDetector takes RGB_565 bitmaps of even width only.
        int width = bitmap != null ? bitmap.getWidth() & ~1 : 0;
        if (width < 2 || bitmap.getHeight() < 2) {
            return trackingData;
        }
        // Crops off the odd last column, if there is one, then copies the bitmap to RGB_565; both
        // steps allocate new bitmaps on every frame.
        Bitmap rgb565 = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight()).copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int found = new FaceDetector(width, bitmap.getHeight(), faces.length).findFaces(rgb565, faces);
        // faces[0] is checked as well, since an array slot is filled only when a face is found.
        if (found > 0 && faces[0] != null) {
            PointF midPoint = new PointF();
            faces[0].getMidPoint(midPoint);
            trackingData.faceMidPoint.set(midPoint);
            trackingData.eyesDistance = faces[0].eyesDistance();
        }
        return trackingData;
    }

    /**
     * Detects the face on the image and hands the result, with each listener's image, to the
     * tracking listener.
     */
    public void track(MFEImage image, long frameId, HashMap<WeakReference<?>, MFEImage> imagesByListener, TrackingListener listener) {
        listener.dispatchTrackingData(new TrackingResult(detect(image, frameId), imagesByListener));
    }
}
