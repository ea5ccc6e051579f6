/*
 * A whole makeup look for the renderer: one optional layer for each face area that takes a single
 * product, typed lists for areas that stack several layers, and an overall skin-clearing strength.
 */
package com.selverel.mfemakeupkit.effects;

import java.util.ArrayList;

/**
 * Everything the engine paints on a face: single-slot layers, which are null when unused, and
 * lists that start empty.
 */
public class MFEMakeupLook
{
    public MFEMakeupLayer lipLayer;
    public MFEMakeupLayer lipLinerLayer;
    public MFEMakeupLayer foundationLayer;
    public MFEMakeupLayer browLayer;
    public MFEMakeupConcealerLayer concealerLayer;

    /**
     * The lists are final, so they are filled and cleared in place and never replaced.
     */
    public final ArrayList<MFEMakeupEyeLinerLayer> eyeLinerLayers = new ArrayList<>();
    public final ArrayList<MFEMakeupEyeshadowLayer> eyeShadowLayers = new ArrayList<>();
    public final ArrayList<MFEMakeupBlushLayer> blushLayers = new ArrayList<>();
    public final ArrayList<MFEMakeupMascaraLayer> mascaraLayers = new ArrayList<>();

    /**
     * 0 leaves the skin as it is, 1 smooths it fully.
     */
    public float skinClearingAmount = 0f;
}
