/*
 * The base of every makeup layer: the product to paint and an optional mask path, which starts
 * absent and marked relative.
 */
package com.selverel.mfemakeupkit.effects;

/**
 * One product painted on the face. maskPath, when set, names the mask image that shapes the layer;
 * a relative path is resolved against the kit's own masks.
 */
public class MFEMakeupLayer
{
    public MFEMakeupProduct product;
    public String maskPath = null;
    public boolean isMaskPathRelative = true;

    public MFEMakeupLayer(MFEMakeupProduct product)
    {
        this.product = product;
    }
}
