/*
 * An eyeliner makeup layer, built with one of six preset styles, each in a plain and a Full form,
 * or built with no preset by the one-argument constructor.
 */
package com.selverel.mfemakeupkit.effects;

public class MFEMakeupEyeLinerLayer extends MFEMakeupLayer
{
    public enum Presets
    {
        Natural, NaturalFull, Smoky, SmokyFull, Winged, WingedFull
    }

    /**
     * null for a layer shaped by its own mask rather than a preset.
     */
    public Presets presetStyle;

    public MFEMakeupEyeLinerLayer(MFEMakeupProduct product)
    {
        super(product);
    }

    public MFEMakeupEyeLinerLayer(Presets presetStyle, MFEMakeupProduct product)
    {
        super(product);
        this.presetStyle = presetStyle;
    }
}
