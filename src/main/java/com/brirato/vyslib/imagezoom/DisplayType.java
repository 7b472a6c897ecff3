package com.brirato.vyslib.imagezoom;

/**
 * How ImageView_ZoomPan lays out a new image.
 */
public enum DisplayType {
    /** Scaled to fit inside the view, centred. */
    FIT_TO_SCREEN
}
