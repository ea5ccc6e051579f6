package com.selverel.mfemakeupkit.effects;

public class MFEMakeupConcealerLayer extends MFEMakeupLayer
{
    public enum Presets
    {
        Default
    }

    /**
     * null for a layer shaped by its own mask rather than a preset.
     */
    public Presets presetStyle;

    public MFEMakeupConcealerLayer(MFEMakeupProduct product)
    {
        super(product);
    }

    public MFEMakeupConcealerLayer(Presets presetStyle, MFEMakeupProduct product)
    {
        super(product);
        this.presetStyle = presetStyle;
    }
}
