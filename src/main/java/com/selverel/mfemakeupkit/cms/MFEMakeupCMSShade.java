/*
 * Holds one shade of a CMS product: localized names, an enabled flag and the MFEMakeupLayer that
 * renders it. applyToLook reads the category from the owning product and copies the layer into the
 * matching slot or list of an MFEMakeupLook. Single-slot categories overwrite, while list
 * categories append and optionally clear first.
 */
package com.selverel.mfemakeupkit.cms;

import com.selverel.mfemakeupkit.effects.MFEMakeupBlushLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupConcealerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeLinerLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupEyeshadowLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupLook;
import com.selverel.mfemakeupkit.effects.MFEMakeupMascaraLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MFEMakeupCMSShade
{
    /**
     * Weak, so a shade does not keep its product alive; once the product is collected, applyToLook
     * finds no category and returns false.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public final WeakReference<MFEMakeupCMSProduct> renderingProduct;
    public final HashMap<String, String> shadeName = new HashMap<>();
    public boolean isEnabled = true;

    public MFEMakeupLayer maskLayer = null;

    public MFEMakeupCMSShade(MFEMakeupCMSProduct product)
    {
        renderingProduct = new WeakReference<>(product);
    }

    @SuppressWarnings("unused")
    public boolean applyToLook(MFEMakeupLook look, boolean clearPresetLayers)
    {
        MFEMakeupCMSProduct product = renderingProduct.get();
        MFEMakeupProductCategory category = (product != null) ? product.category : null;

        if (look != null && category != null && maskLayer != null)
        {
            switch (category)
            {
                // Lip, LipLiner, Foundation and Brow are single slots: the layer replaces any
                // previous one, and clearPresetLayers has no effect.
                case Lip:
                {
                    look.lipLayer = maskLayer;
                    return true;
                }
                case LipLiner:
                {
                    look.lipLinerLayer = maskLayer;
                    return true;
                }
                case EyeLiner:
                {
                    // The layer is added only if it is an MFEMakeupEyeLinerLayer; the method still
                    // returns true if it is not.
                    if (maskLayer instanceof MFEMakeupEyeLinerLayer)
                    {
                        // clearPresetLayers empties the layer list before appending. When false,
                        // layers accumulate.
                        if (clearPresetLayers)
                        {
                            look.eyeLinerLayers.clear();
                        }

                        look.eyeLinerLayers.add((MFEMakeupEyeLinerLayer) maskLayer);
                    }
                    return true;
                }
                case EyeShadow:
                {
                    if (maskLayer instanceof MFEMakeupEyeshadowLayer)
                    {
                        if (clearPresetLayers)
                        {
                            look.eyeShadowLayers.clear();
                        }

                        look.eyeShadowLayers.add((MFEMakeupEyeshadowLayer) maskLayer);
                    }
                    return true;
                }
                case Foundation:
                {
                    look.foundationLayer = maskLayer;
                    return true;
                }
                case Brow:
                {
                    look.browLayer = maskLayer;
                    return true;
                }
                // Highlight, Contour and Blush all write into blushLayers, so clearing for one of
                // them also removes layers added for the others.
                case Highlight:
                case Contour:
                case Blush:
                {
                    if (maskLayer instanceof MFEMakeupBlushLayer)
                    {
                        if (clearPresetLayers)
                        {
                            look.blushLayers.clear();
                        }

                        look.blushLayers.add((MFEMakeupBlushLayer) maskLayer);
                    }
                    return true;
                }
                case Mascara:
                {
                    // Like eyeliner and eyeshadow, the layer is appended only when it is an
                    // MFEMakeupMascaraLayer.
                    if (maskLayer instanceof MFEMakeupMascaraLayer)
                    {
                        if (clearPresetLayers)
                        {
                            look.mascaraLayers.clear();
                        }

                        look.mascaraLayers.add((MFEMakeupMascaraLayer) maskLayer);
                    }
                    return true;
                }
                case Concealer:
                {
                    // Concealer is a single slot. It is replaced and clearPresetLayers is ignored.
                    if (maskLayer instanceof MFEMakeupConcealerLayer)
                    {
                        look.concealerLayer = (MFEMakeupConcealerLayer) maskLayer;
                    }
                    return true;
                }
                default:
                    return false;
            }
        }

        return false;
    }
}
