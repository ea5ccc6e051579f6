/*
 * Assigns each BeforeViewSide constant a fixed switch case number: LEFT 1, RIGHT 2, TOP 3, BOTTOM
 * 4. Slots indexed by ordinal stay 0 for any other constant.
 */
package com.selverel.mfemakeupkit.widgets;

class BeforeViewSideSwitchMap {
	static final int[] sideOrdinals;
	static {
		int[] switchCases = new int[MFEBeforeAfterMakeupView.BeforeViewSide.values()
				.length];
		// Each lookup is guarded separately, so a missing constant leaves its slot 0 without
		// failing class initialization.
		try {
			switchCases[MFEBeforeAfterMakeupView.BeforeViewSide.LEFT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			switchCases[MFEBeforeAfterMakeupView.BeforeViewSide.RIGHT.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			switchCases[MFEBeforeAfterMakeupView.BeforeViewSide.TOP.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			switchCases[MFEBeforeAfterMakeupView.BeforeViewSide.BOTTOM.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		sideOrdinals = switchCases;
	}
}
