/*
 * A mascara makeup layer, built either with one of five preset styles or, through the one-argument
 * constructor, with no preset.
 */
package com.selverel.mfemakeupkit.effects;

public class MFEMakeupMascaraLayer extends MFEMakeupLayer
{
    public enum Presets
    {
        Natural, Length, VolumeLength, Doll, Lower
    }

    /**
     * null for a layer shaped by its own mask rather than a preset.
     */
    public Presets presetStyle;

    public MFEMakeupMascaraLayer(MFEMakeupProduct product)
    {
        super(product);
    }

    public MFEMakeupMascaraLayer(Presets presetStyle, MFEMakeupProduct product)
    {
        super(product);
        this.presetStyle = presetStyle;
    }
}
