package com.selverel.mfemakeupkit.effects;

public class MFEMakeupBlushLayer extends MFEMakeupLayer
{
    public enum Presets
    {
        Blush, Highlight, Contour
    }

    /**
     * null for a layer shaped by its own mask rather than a preset.
     */
    public Presets presetStyle;

    public MFEMakeupBlushLayer(MFEMakeupProduct product)
    {
        super(product);
    }

    public MFEMakeupBlushLayer(Presets presetStyle, MFEMakeupProduct product)
    {
        super(product);
        this.presetStyle = presetStyle;
    }
}
