/*
 * A concealer makeup layer tagged with a preset style, of which only Default exists.
 */
package com.selverel.mfemakeupkit.effects;

public class MFEMakeupConcealerLayer extends MFEMakeupLayer
{
    public enum Presets
    {
        Default
    }

    public Presets presetStyle;

    public MFEMakeupConcealerLayer(Presets presetStyle, MFEMakeupProduct product)
    {
        super(product);
        this.presetStyle = presetStyle;
    }
}
