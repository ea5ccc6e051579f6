/*
 * Plain mutable settings for one makeup shade; amount starts at full strength and dynamic colour
 * starts on, while every other value starts at zero.
 */
package com.selverel.mfemakeupkit.effects;

/**
 * The rendering settings of one shade. Percent values run from 0 to 100; contrastBoost is
 * negative for a matte finish.
 */
public class MFEMakeupProduct
{
    public int color;
    public int amount = 100;
    public int gloss;
    public int glitter;
    public int glitterColor;
    public int glitterSize;
    public boolean enableDynamicColor = true;
    public int glossDetail;
    public int envMappingIntensity;
    public int skinGlow;
    public int skinClearing;
    public int contrastBoost;
}
