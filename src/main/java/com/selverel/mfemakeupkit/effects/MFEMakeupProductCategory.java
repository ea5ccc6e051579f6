/*
 * Lists the makeup product kinds and, through Gson's SerializedName, the exact string each kind is
 * read from and written to in JSON. The Java constant names never appear in the serialized form.
 */
package com.selverel.mfemakeupkit.effects;

import com.google.gson.annotations.SerializedName;

/**
 * Declaration order matters: AllProductsView sorts products by each constant's position in
 * values(), so reordering constants here reorders that list.
 */
public enum MFEMakeupProductCategory {
	@SerializedName("MFEMakeupProductCategoryUndefined")
	Undefined,

	@SerializedName("MFEMakeupProductCategoryLip")
	Lip,

	@SerializedName("MFEMakeupProductCategoryLipLiner")
	LipLiner,

	@SerializedName("MFEMakeupProductCategoryBlush")
	Blush,

	@SerializedName("MFEMakeupProductCategoryHighlight")
	Highlight,

	@SerializedName("MFEMakeupProductCategoryContour")
	Contour,

	@SerializedName("MFEMakeupProductCategoryConcealer")
	Concealer,

	@SerializedName("MFEMakeupProductCategoryEyeLiner")
	EyeLiner,

	@SerializedName("MFEMakeupProductCategoryMascara")
	Mascara,

	@SerializedName("MFEMakeupProductCategoryEyeShadow")
	EyeShadow,

	@SerializedName("MFEMakeupProductCategoryFoundation")
	Foundation,
	
	@SerializedName("MFEMakeupProductCategoryBrow")
	Brow,
}
