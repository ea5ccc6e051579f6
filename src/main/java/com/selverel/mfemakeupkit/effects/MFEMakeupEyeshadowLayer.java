/*
 * An eyeshadow makeup layer tagged with a preset style, of which only Lid exists.
 */
package com.selverel.mfemakeupkit.effects;

public class MFEMakeupEyeshadowLayer extends MFEMakeupLayer
{
    public enum Presets
    {
        Lid
    }

    public Presets presetStyle;

    public MFEMakeupEyeshadowLayer(Presets presetStyle, MFEMakeupProduct product)
    {
        super(product);
        this.presetStyle = presetStyle;
    }
}
