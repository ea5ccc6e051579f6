package com.selverel.mfemakeupkit.widgets;

class BeforeViewSideSwitchMap {
	static final int[] sideOrdinals;
	static {
		// Maps each BeforeViewSide ordinal to a 1-based switch case; a constant missing at runtime
		// throws NoSuchFieldError and leaves its slot 0.
		int[] iArray = new int[MFEBeforeAfterMakeupView.BeforeViewSide.values()
				.length];
		try {
			iArray[MFEBeforeAfterMakeupView.BeforeViewSide.LEFT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			iArray[MFEBeforeAfterMakeupView.BeforeViewSide.RIGHT.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			iArray[MFEBeforeAfterMakeupView.BeforeViewSide.TOP.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			iArray[MFEBeforeAfterMakeupView.BeforeViewSide.BOTTOM.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		sideOrdinals = iArray;
	}
}
