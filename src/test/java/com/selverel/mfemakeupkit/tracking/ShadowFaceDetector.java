/*
 * Replaces android.media.FaceDetector in Robolectric with a detector that reports one face from
 * static settings, whatever bitmap it is given. Tests call place before the app runs detection and
 * clear afterwards. findFaces then builds a Face whose private fields carry the placed midpoint,
 * the eye distance and full confidence.
 */
package com.selverel.mfemakeupkit.tracking;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host has no face detector; this one finds the face a test places, on any bitmap.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    /**
     * These fields are static, so a placement reaches every detector the app creates and lasts
     * across tests until clear is called. A null midPoint means no face.
     */
    public static PointF midPoint = null;
    public static float eyesDistance = 0f;

    /**
     * The real detector serves as the enclosing instance for the inner Face class built in
     * findFaces.
     */
    @RealObject
    private FaceDetector realDetector;

    public static void place(float midX, float midY, float eyes) {
        midPoint = new PointF(midX, midY);
        eyesDistance = eyes;
    }

    public static void clear() {
        midPoint = null;
        eyesDistance = 0f;
    }

    /**
     * Empty, so constructing a detector skips the real setup; width, height and maxFaces are
     * ignored.
     */
    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        // With no placement, findFaces reports zero faces and leaves the array untouched.
        if (midPoint == null) {
            return 0;
        }
        // Face is an inner class, so its constructor takes the enclosing FaceDetector.
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, realDetector));
        ReflectionHelpers.setField(face, "mMidPointX", midPoint.x);
        ReflectionHelpers.setField(face, "mMidPointY", midPoint.y);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
        ReflectionHelpers.setField(face, "mConfidence", 1f);
        // Only the first slot is filled, so the array needs at least one element, and a maxFaces
        // above one never yields more faces.
        faces[0] = face;
        return 1;
    }
}
