/*
 * Fans out one face-tracking result to camera listeners. dispatchTrackingData walks the result's
 * map of weakly held listeners to images. For each listener that is still reachable, it builds a
 * new MFETrackingData from that listener's image and the result's frame ID, copies in the result's
 * face points, and passes it to onFaceTrackedOnCameraFrame. A null result, map, entry, key or
 * image, or a cleared reference, is skipped without any report.
 */
package com.selverel.mfemakeupkit.camera;

import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.tracking.FaceTracker;
import com.selverel.mfemakeupkit.utils.MFEImage;
import com.selverel.mfemakeupkit.utils.TrackingResult;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class FaceTrackingListener implements FaceTracker.TrackingListener {
	final CameraController camera;
	
	FaceTrackingListener(CameraController c) {
		camera = c;
	}
	
	@Override
	public void dispatchTrackingData(TrackingResult result) {
		if (result == null || result.trackingData == null) {
			return;
		}
		HashMap<WeakReference<?>, MFEImage> imagesByListener = result.imagesByListener;
		if (imagesByListener == null) {
			return;
		}
		
		// for every image that's associated with a tracking listener ref:
		// wrap the tracked face points in a tracking data object, then
		// call .onFaceTrackedOnCameraFrame() with it
		for (Map.Entry<WeakReference<?>, MFEImage> pair : imagesByListener.entrySet()) {
			if (pair == null) {
				continue;
			}
			WeakReference<?> trackingListenerRef = pair.getKey();
			MFEImage faceImage = pair.getValue();
			if (trackingListenerRef == null || faceImage == null) {
				continue;
			}
			
			// The cast assumes each key refers to a CameraController.FaceTrackedListener; a
			// referent of any other type throws ClassCastException here.
			CameraController.FaceTrackedListener trackingListener = (CameraController.FaceTrackedListener)trackingListenerRef.get();
			if (trackingListener == null) {
				continue;
			}
			
			// Each listener gets its own MFETrackingData bound to its own image.
			MFETrackingData trackingData = new MFETrackingData(faceImage, result.trackingData.getFrameID());
			trackingData.copyFacePointsFrom(result.trackingData);
			
			trackingListener.onFaceTrackedOnCameraFrame(trackingData);
		}
	}
}
