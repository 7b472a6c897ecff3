/*
 * Draws a scrolling row of tabs for a ViewPager's pages. setViewPager builds one TextView per page
 * title into TabStrip, wires each to TabClickListener with its index, and registers
 * TabPageListener to follow page changes. TabStrip holds the selected index and the colorizer and
 * paints the indicator after its children.
 */
package com.brirato.vyslib.slidingtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.vyslib.PlatformUtils;

/**
 * A strip of text tabs, one per page of a ViewPager. Tapping a tab selects its page, and a line
 * in the colorizer's colour is drawn under the tab of the current page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip strip;
    private boolean distributeEvenly;
    private int textColor = Color.WHITE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width when its tabs are narrower than the view.
        setFillViewport(true);
        strip = new TabStrip(context);
        // A HorizontalScrollView holds only one direct child, so the tabs go inside the strip.
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** When true, the tabs share the width equally. Call before setViewPager. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        strip.colorizer = colorizer;
        strip.invalidate();
    }

    /** Takes a colour resource id. Call before setViewPager. */
    public void setTextColor(int colorResId) {
        // Resolved to a colour value now; each tab copies this value when it is built.
        textColor = getResources().getColor(colorResId);
    }

    /**
     * Builds one tab per page title and follows the pager's page changes.
     */
    public void setViewPager(final ViewPager pager) {
        // Old tabs are removed, so a repeat call rebuilds the row from the pager's current
        // adapter.
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int pad = (int) PlatformUtils.dpToPx(12, getResources());
        // Tabs are added in page order, so for 3 titles, tabs 0 to 2 match pages 0 to 2 and a
        // tab's child index equals its page.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(textColor);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(new TabClickListener(pager, i));
            // Even distribution uses zero width and weight 1, so 3 tabs in a 360 px strip get 120
            // px each; otherwise each tab is as wide as its text and padding.
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            strip.addView(tab, lp);
        }
        // Set directly so the indicator is correct before any page change arrives.
        strip.selected = pager.getCurrentItem();
        pager.addOnPageChangeListener(new TabPageListener(this, strip));
    }

    /** The row of tabs; draws the indicator line under the selected one. */
    static final class TabStrip extends LinearLayout {
        TabColorizer colorizer;
        int selected;
        private final Paint paint = new Paint();
        private final float lineHeight;

        TabStrip(Context context) {
            super(context);
            lineHeight = PlatformUtils.dpToPx(3, context.getResources());
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children are drawn first, so the line lies over the bottoms of the tabs.
            super.dispatchDraw(canvas);
            // getChildAt returns null for an index out of range, for example when there are no
            // tabs, and then nothing is drawn.
            View tab = getChildAt(selected);
            if (tab != null && colorizer != null) {
                paint.setColor(colorizer.getIndicatorColor(selected));
                // The line spans the selected tab from its left to its right edge along the
                // strip's bottom and is lineHeight tall.
                canvas.drawRect(tab.getLeft(), getHeight() - lineHeight, tab.getRight(), getHeight(), paint);
            }
        }
    }
}
