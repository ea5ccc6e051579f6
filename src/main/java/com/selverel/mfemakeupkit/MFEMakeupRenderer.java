/*
 * Paints a look onto a bitmap with android.graphics. Each layer becomes a flat oval, arc or line
 * in the product's colour, with alpha taken from the product's amount. Shapes are placed relative
 * to the tracked face midpoint and scaled by the eye distance; presets only change position, size
 * and stroke. Layers are drawn in a fixed order, foundation first and lip liner last, so later
 * layers cover earlier ones. Separately, setCameraFrame stores the newest decoded preview bitmap,
 * and renderFrame or drawRotatedBitmap draw a bitmap through an affine matrix into a target
 * bitmap.
 */
package com.selverel.mfemakeupkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.selverel.mfemakeupkit.camera.CameraHelper;
import com.selverel.mfemakeupkit.camera.ImageOrientation;
import com.selverel.mfemakeupkit.data.MFEMakeupRenderingParameters;
import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.effects.MFEMakeupBlushLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeLinerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeshadowLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLook;
import com.selverel.mfemakeupkit.effects.MFEMakeupMascaraLayer;
import com.selverel.mfemakeupkit.utils.MFEGLFramebuffer;
import com.selverel.mfemakeupkit.utils.MFENativeError;

/**
 * Stand-in for the kit's native makeup renderer, plain Java on android.graphics. It paints each
 * layer's product colour, at the product's amount, as a flat shape over the face region that the
 * tracking data places (face, under-eyes, cheeks, brows, lids, lash and liner lines, lips); presets
 * only move or thicken those shapes. Its camera part draws the newest camera frame into a
 * framebuffer's pixels instead of running GL shaders.
 */
public class MFEMakeupRenderer
{
    /**
     * Shared by the camera drawing methods; bitmap filtering smooths the scaled or turned frame.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Written by CameraController on the render thread. It is volatile and read once per call, so
     * renderFrame uses one frame throughout.
     */
    private volatile Bitmap cameraFrame;

    /**
     * The camera image that the next renderFrame draws.
     */
    public void setCameraFrame(Bitmap frame)
    {
        cameraFrame = frame;
    }

    /**
     * Draws the camera frame so that each texture coordinate lands on its vertex, which turns and
     * mirrors it as the vertices say. As in a framebuffer read back into a bitmap, y grows
     * downwards: texture y 0 is the frame's first row and vertex y -1 the target's first row.
     */
    public void renderFrame(int textureTarget, float[] vertices, float[] textureCoordinates, MFEGLFramebuffer framebuffer, MFENativeError nativeState)
    {
        Bitmap source = cameraFrame;
        Bitmap target = framebuffer.getPixels();
        if (source == null || target == null) {
            // Reports through nativeState instead of throwing, and leaves the framebuffer
            // unchanged.
            nativeState.setNativeError(new IllegalStateException(source == null ? "no camera frame to render" : "framebuffer has no texture"));
            return;
        }
        // Only the first three vertex and texture pairs are used, because three point pairs fix an
        // affine matrix and a quad's fourth corner follows from them. Example: texture (0,0) on
        // vertex (-1,-1) puts the frame's first pixel at the target's top-left.
        float[] from = new float[6];
        float[] to = new float[6];
        for (int i = 0; i < 3; i++) {
            from[2 * i] = textureCoordinates[2 * i] * source.getWidth();
            from[2 * i + 1] = textureCoordinates[2 * i + 1] * source.getHeight();
            // Vertex range -1..1 maps to 0..size; for example, x 0 on a 720-wide target gives 360.
            to[2 * i] = (vertices[2 * i] + 1f) / 2f * target.getWidth();
            to[2 * i + 1] = (vertices[2 * i + 1] + 1f) / 2f * target.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(from, 0, to, 0, 3);
        Canvas canvas = new Canvas(target);
        // Cleared to black first, so areas the mapped frame does not cover keep no old pixels.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(source, matrix, bitmapPaint);
    }

    /**
     * Draws source into target turned as the orientation with that id says; target must have the
     * turned size.
     */
    public void drawRotatedBitmap(Bitmap source, Bitmap target, int orientationId)
    {
        ImageOrientation orientation = ImageOrientation.ROTATE0_NOFLIP;
        // Linear search. An unknown id leaves ROTATE0_NOFLIP, and if ids repeat the last match
        // wins.
        for (ImageOrientation candidate : ImageOrientation.values()) {
            if (candidate.getId() == orientationId) {
                orientation = candidate;
            }
        }
        Matrix matrix = CameraHelper.getOrientationMatrix(orientation);
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
        // The orientation matrix may move the image into negative coordinates. Translating by the
        // mapped bounds' top-left brings its corner back to 0,0 in the target.
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        new Canvas(target).drawBitmap(source, matrix, bitmapPaint);
    }

    public void release()
    {
        cameraFrame = null;
    }

    /**
     * A copy of the frame with the look painted on the tracked face; without a face or a look the
     * copy is unchanged.
     */
    public Bitmap render(Bitmap original, MFETrackingData trackingData, MFEMakeupLook look, MFEMakeupRenderingParameters parameters)
    {
        // A mutable copy, so the caller's bitmap is never drawn on.
        Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);
        // With no face points the copy is returned as is, even when drawFacePoints is set.
        if (trackingData == null || !trackingData.hasFacePoints()) {
            return result;
        }
        Canvas canvas = new Canvas(result);
        // All geometry is in pixels relative to mid and scaled by d. Example with mid (360,400)
        // and d 100: the foundation oval spans x 250..470 and y 300..600.
        PointF mid = trackingData.faceMidPoint;
        float d = trackingData.eyesDistance;
        if (look != null) {
            fill(canvas, look.foundationLayer, oval(mid.x, mid.y + 0.5f * d, 1.1f * d, 1.5f * d));
            // offsetY 0.35 puts the concealer ovals below the eyes; with d 100 they are centred at
            // mid.x ±50, 35 px lower.
            fill(canvas, look.concealerLayer, eyes(mid, d, 0.35f, 0.3f, 0.12f));
            for (MFEMakeupBlushLayer layer : look.blushLayers) {
                // A layer without a preset draws as Blush.
                MFEMakeupBlushLayer.Presets preset = layer.presetStyle != null ? layer.presetStyle : MFEMakeupBlushLayer.Presets.Blush;
                switch (preset) {
                    case Highlight:
                        fill(canvas, layer, pair(mid, 0.75f * d, 0.35f * d, 0.25f * d, 0.1f * d));
                        break;
                    case Contour:
                        fill(canvas, layer, pair(mid, 1.0f * d, 1.0f * d, 0.15f * d, 0.35f * d));
                        break;
                    default:
                        // Blush example with mid (360,400) and d 100: ovals centred at (280,470)
                        // and (440,470), with radii 30 by 22 px.
                        fill(canvas, layer, pair(mid, 0.8f * d, 0.7f * d, 0.3f * d, 0.22f * d));
                        break;
                }
            }
            // A negative offsetY moves the ovals up: brows sit 0.45 d above the eyes, and
            // eyeshadow below sits 0.12 d above.
            fill(canvas, look.browLayer, eyes(mid, d, -0.45f, 0.32f, 0.07f));
            for (MFEMakeupEyeshadowLayer layer : look.eyeShadowLayers) {
                fill(canvas, layer, eyes(mid, d, -0.12f, 0.32f, 0.16f));
            }
            for (MFEMakeupEyeLinerLayer layer : look.eyeLinerLayers) {
                MFEMakeupEyeLinerLayer.Presets preset = layer.presetStyle != null ? layer.presetStyle : MFEMakeupEyeLinerLayer.Presets.Natural;
                // Full presets draw the whole eye outline. The others draw only the 180° sweep
                // starting at the left, which on a y-down canvas is the upper half.
                boolean full = preset == MFEMakeupEyeLinerLayer.Presets.NaturalFull || preset == MFEMakeupEyeLinerLayer.Presets.SmokyFull || preset == MFEMakeupEyeLinerLayer.Presets.WingedFull;
                boolean smoky = preset == MFEMakeupEyeLinerLayer.Presets.Smoky || preset == MFEMakeupEyeLinerLayer.Presets.SmokyFull;
                Paint paint = stroke(layer, (smoky ? 0.09f : 0.04f) * d);
                for (RectF eye : eyes(mid, d, 0f, 0.3f, 0.12f)) {
                    canvas.drawArc(eye, full ? 0 : 180, full ? 360 : 180, false, paint);
                    if (preset == MFEMakeupEyeLinerLayer.Presets.Winged || preset == MFEMakeupEyeLinerLayer.Presets.WingedFull) {
                        // The wing points away from the face centre, left eye to the left and
                        // right eye to the right, rising 0.1 d from the outer corner.
                        float outward = eye.centerX() < mid.x ? -1f : 1f;
                        float corner = eye.centerX() + outward * eye.width() / 2f;
                        canvas.drawLine(corner, eye.centerY(), corner + outward * 0.15f * d, eye.centerY() - 0.1f * d, paint);
                    }
                }
            }
            for (MFEMakeupMascaraLayer layer : look.mascaraLayers) {
                MFEMakeupMascaraLayer.Presets preset = layer.presetStyle != null ? layer.presetStyle : MFEMakeupMascaraLayer.Presets.Natural;
                // Stroke widths are VolumeLength 0.07 d, Natural 0.03 d and other presets 0.05 d.
                // Length and VolumeLength raise the arc height from 0.15 d to 0.2 d.
                float width = preset == MFEMakeupMascaraLayer.Presets.VolumeLength ? 0.07f : preset == MFEMakeupMascaraLayer.Presets.Natural ? 0.03f : 0.05f;
                float height = preset == MFEMakeupMascaraLayer.Presets.Length || preset == MFEMakeupMascaraLayer.Presets.VolumeLength ? 0.2f : 0.15f;
                Paint paint = stroke(layer, width * d);
                for (RectF eye : eyes(mid, d, -0.03f, 0.33f, height)) {
                    // Lower draws the bottom half (start 0°, clockwise through 90°); the other
                    // presets draw the upper half.
                    canvas.drawArc(eye, preset == MFEMakeupMascaraLayer.Presets.Lower ? 0 : 180, 180, false, paint);
                }
            }
            fill(canvas, look.lipLayer, oval(mid.x, mid.y + 1.15f * d, 0.45f * d, 0.2f * d));
            // The liner needs its own null checks because it calls stroke directly rather than
            // going through fill.
            if (look.lipLinerLayer != null && look.lipLinerLayer.product != null) {
                canvas.drawOval(oval(mid.x, mid.y + 1.15f * d, 0.45f * d, 0.2f * d), stroke(look.lipLinerLayer, 0.04f * d));
            }
        }
        // Debug dots at the midpoint and at ±d/2, where the eye ovals are centred. They are drawn
        // after the look so they stay visible.
        if (parameters != null && parameters.drawFacePoints) {
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setColor(Color.WHITE);
            canvas.drawCircle(mid.x, mid.y, 0.04f * d, dot);
            canvas.drawCircle(mid.x - d / 2f, mid.y, 0.04f * d, dot);
            canvas.drawCircle(mid.x + d / 2f, mid.y, 0.04f * d, dot);
        }
        return result;
    }

    private static RectF oval(float centerX, float centerY, float radiusX, float radiusY)
    {
        return new RectF(centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY);
    }

    /**
     * Two ovals mirrored about the face's centre line, offsetX to each side and offsetY below the
     * eyes.
     */
    private static RectF[] pair(PointF mid, float offsetX, float offsetY, float radiusX, float radiusY)
    {
        return new RectF[] {
                oval(mid.x - offsetX, mid.y + offsetY, radiusX, radiusY),
                oval(mid.x + offsetX, mid.y + offsetY, radiusX, radiusY)
        };
    }

    /**
     * An oval on each eye, moved down by offsetY; all sizes are fractions of the eye distance.
     */
    private static RectF[] eyes(PointF mid, float d, float offsetY, float radiusX, float radiusY)
    {
        return pair(mid, d / 2f, offsetY * d, radiusX * d, radiusY * d);
    }

    private static Paint paint(MFEMakeupLayer layer)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Amount is taken as a percentage: 50 gives alpha 127 through integer division, and
        // results outside 0..255 are clamped.
        int alpha = Math.max(0, Math.min(255, layer.product.amount * 255 / 100));
        paint.setColor(Color.argb(alpha, Color.red(layer.product.color), Color.green(layer.product.color), Color.blue(layer.product.color)));
        return paint;
    }

    private static Paint stroke(MFEMakeupLayer layer, float width)
    {
        Paint paint = paint(layer);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        return paint;
    }

    private static void fill(Canvas canvas, MFEMakeupLayer layer, RectF... ovals)
    {
        // Missing layers or products are skipped, so a look can leave any category empty.
        if (layer == null || layer.product == null) {
            return;
        }
        Paint paint = paint(layer);
        for (RectF oval : ovals) {
            canvas.drawOval(oval, paint);
        }
    }
}
