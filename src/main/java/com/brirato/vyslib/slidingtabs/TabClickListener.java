/*
 * Holds a pager and a page index fixed at construction, and each click calls setCurrentItem with
 * that index, so one instance serves one tab.
 */
package com.brirato.vyslib.slidingtabs;

import android.support.v4.view.ViewPager;
import android.view.View;

// Set on a tab: selects its page
final class TabClickListener implements View.OnClickListener {
    final ViewPager pager;
    final int page;

    TabClickListener(ViewPager pager, int page) {
        this.pager = pager;
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        pager.setCurrentItem(page);
    }
}
