/*
 * A single callback mapping a tab position to an int colour.
 */
package com.brirato.vyslib.slidingtabs;

/**
 * Gives SlidingTabLayout the colour of the indicator under the selected tab.
 */
public interface TabColorizer {
    int getIndicatorColor(int position);
}
