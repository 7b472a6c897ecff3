package com.brirato.vyslib.slidingtabs;

/**
 * Implemented by the activity that hosts ImagePagerAdapter's pages.
 */
public interface OnImageSelectedListener {
    /** imageIndex is the position in the page's grid, colourPaletteIndex the page index. */
    void onImageSelected(int imageIndex, int colourPaletteIndex);
}
