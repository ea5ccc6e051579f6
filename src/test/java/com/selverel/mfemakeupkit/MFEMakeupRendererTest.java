package com.selverel.mfemakeupkit;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.mfemakeupkit.camera.ImageOrientation;
import com.selverel.mfemakeupkit.data.MFEMakeupRenderingParameters;
import com.selverel.mfemakeupkit.data.MFETrackingData;
import com.selverel.mfemakeupkit.effects.MFEMakeupBlushLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeLinerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeshadowLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLook;
import com.selverel.mfemakeupkit.effects.MFEMakeupMascaraLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selverel.mfemakeupkit.test.AppDriver.SKIN;
import static com.selverel.mfemakeupkit.test.AppDriver.assertColorNear;
import static com.selverel.mfemakeupkit.test.AppDriver.over;
import static org.junit.Assert.assertEquals;

/**
 * The renderer stand-in: where each layer goes on a face with its eyes at (150, 200) and (250,
 * 200), and how strongly.
 */
@RunWith(RobolectricTestRunner.class)
public class MFEMakeupRendererTest {
    private final MFEMakeupRenderer renderer = new MFEMakeupRenderer();
    private final Bitmap frame = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);

    private static MFEMakeupProduct product(int color, int amount) {
        MFEMakeupProduct product = new MFEMakeupProduct();
        product.color = color;
        product.amount = amount;
        return product;
    }

    private MFETrackingData face() {
        MFETrackingData face = new MFETrackingData(null, 1);
        face.faceMidPoint.set(200, 200);
        face.eyesDistance = 100;
        return face;
    }

    private Bitmap render(MFEMakeupLook look, MFETrackingData face) {
        frame.eraseColor(SKIN);
        return renderer.render(frame, face, look, new MFEMakeupRenderingParameters(false));
    }

    @Test
    public void eachLayerPaintsItsRegionAtItsAmount() {
        MFEMakeupLook look = new MFEMakeupLook();
        look.lipLayer = new MFEMakeupLayer(product(Color.RED, 50));
        look.browLayer = new MFEMakeupLayer(product(Color.BLACK, 100));
        look.blushLayers.add(new MFEMakeupBlushLayer(MFEMakeupBlushLayer.Presets.Blush, product(Color.MAGENTA, 40)));
        look.eyeShadowLayers.add(new MFEMakeupEyeshadowLayer(MFEMakeupEyeshadowLayer.Presets.Lid, product(Color.BLUE, 100)));
        Bitmap out = render(look, face());

        assertColorNear(over(Color.RED, 50), out.getPixel(200, 315));
        assertColorNear(Color.BLACK, out.getPixel(150, 155));
        assertColorNear(over(Color.MAGENTA, 40), out.getPixel(120, 270));
        assertColorNear(over(Color.MAGENTA, 40), out.getPixel(280, 270));
        assertColorNear(Color.BLUE, out.getPixel(250, 188));
        assertColorNear(SKIN, out.getPixel(200, 20));
        assertColorNear(SKIN, frame.getPixel(200, 315));
    }

    @Test
    public void nothingIsPaintedWithoutAFace() {
        MFEMakeupLook look = new MFEMakeupLook();
        look.lipLayer = new MFEMakeupLayer(product(Color.RED, 100));
        assertColorNear(SKIN, render(look, new MFETrackingData(null, 1)).getPixel(200, 315));
        assertColorNear(SKIN, render(look, null).getPixel(200, 315));
    }

    @Test
    public void presetsMoveAndThickenTheShapes() {
        MFEMakeupLook natural = new MFEMakeupLook();
        natural.eyeLinerLayers.add(new MFEMakeupEyeLinerLayer(MFEMakeupEyeLinerLayer.Presets.Natural, product(Color.BLACK, 100)));
        MFEMakeupLook winged = new MFEMakeupLook();
        winged.eyeLinerLayers.add(new MFEMakeupEyeLinerLayer(MFEMakeupEyeLinerLayer.Presets.Winged, product(Color.BLACK, 100)));
        assertColorNear(SKIN, render(natural, face()).getPixel(290, 193));
        assertColorNear(Color.BLACK, render(winged, face()).getPixel(290, 193));
        assertColorNear(Color.BLACK, render(natural, face()).getPixel(250, 188));
        assertColorNear(SKIN, render(natural, face()).getPixel(250, 212));

        MFEMakeupLook lower = new MFEMakeupLook();
        lower.mascaraLayers.add(new MFEMakeupMascaraLayer(MFEMakeupMascaraLayer.Presets.Lower, product(Color.BLACK, 100)));
        assertColorNear(Color.BLACK, render(lower, face()).getPixel(250, 212));

        MFEMakeupLook contour = new MFEMakeupLook();
        contour.blushLayers.add(new MFEMakeupBlushLayer(MFEMakeupBlushLayer.Presets.Contour, product(Color.BLACK, 100)));
        assertColorNear(Color.BLACK, render(contour, face()).getPixel(100, 300));
        assertColorNear(SKIN, render(contour, face()).getPixel(120, 270));
    }

    @Test
    public void facePointsAreMarkedWhenAsked() {
        frame.eraseColor(SKIN);
        Bitmap out = renderer.render(frame, face(), null, new MFEMakeupRenderingParameters(true));
        assertColorNear(Color.WHITE, out.getPixel(150, 200));
        assertColorNear(SKIN, render(null, face()).getPixel(150, 200));
    }

    @Test
    public void rotatedBitmapsStandUpright() {
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        source.setPixel(0, 0, Color.RED);
        Bitmap target = Bitmap.createBitmap(2, 4, Bitmap.Config.ARGB_8888);
        renderer.drawRotatedBitmap(source, target, ImageOrientation.ROTATE90_NOFLIP.getId());
        // a quarter turn back (counter-clockwise) moves the top left corner to the bottom left
        assertEquals(Color.RED, target.getPixel(0, 3));
        assertEquals(Color.BLUE, target.getPixel(1, 0));
    }
}
