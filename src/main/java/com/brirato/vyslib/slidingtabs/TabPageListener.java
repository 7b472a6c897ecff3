/*
 * Only onPageSelected is overridden: it stores the new index in the strip, invalidates the strip
 * so it redraws, then smooth-scrolls the layout to the tab's left edge.
 */
package com.brirato.vyslib.slidingtabs;

import android.support.v4.view.ViewPager;
import android.view.View;

// Follows the pager: moves the indicator to the selected page's tab and scrolls that tab into view
final class TabPageListener extends ViewPager.SimpleOnPageChangeListener {
    final SlidingTabLayout layout;
    final SlidingTabLayout.TabStrip strip;

    TabPageListener(SlidingTabLayout layout, SlidingTabLayout.TabStrip strip) {
        this.layout = layout;
        this.strip = strip;
    }

    @Override
    public final void onPageSelected(int position) {
        strip.selected = position;
        strip.invalidate();
        View tab = strip.getChildAt(position);
        // getChildAt gives null for a position with no tab child, and scrolling is then skipped.
        if (tab != null) {
            layout.smoothScrollTo(tab.getLeft(), 0);
        }
    }
}
