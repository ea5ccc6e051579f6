/*
 * A makeup layer shaped by one of three face-region presets: blush, highlight or contour.
 */
package com.selverel.mfemakeupkit.effects;

public class MFEMakeupBlushLayer extends MFEMakeupLayer
{
    public enum Presets
    {
        Blush, Highlight, Contour
    }

    public Presets presetStyle;

    public MFEMakeupBlushLayer(Presets presetStyle, MFEMakeupProduct product)
    {
        super(product);
        this.presetStyle = presetStyle;
    }
}
