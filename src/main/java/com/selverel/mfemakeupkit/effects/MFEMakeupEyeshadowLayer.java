package com.selverel.mfemakeupkit.effects;

public class MFEMakeupEyeshadowLayer extends MFEMakeupLayer
{
    public enum Presets
    {
        Lid
    }

    /**
     * null for a layer shaped by its own mask rather than a preset.
     */
    public Presets presetStyle;

    public MFEMakeupEyeshadowLayer(MFEMakeupProduct product)
    {
        super(product);
    }

    public MFEMakeupEyeshadowLayer(Presets presetStyle, MFEMakeupProduct product)
    {
        super(product);
        this.presetStyle = presetStyle;
    }
}
