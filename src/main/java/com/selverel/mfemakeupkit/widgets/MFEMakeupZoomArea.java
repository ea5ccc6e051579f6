/*
 * Zoom choices for a makeup view; None is the only value.
 */
package com.selverel.mfemakeupkit.widgets;

/**
 * The part of the face a makeup view zooms to. None shows the whole frame.
 */
public enum MFEMakeupZoomArea {
    None
}
