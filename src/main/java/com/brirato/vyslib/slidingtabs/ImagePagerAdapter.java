/*
 * Supplies a ViewPager with thumbnail-grid pages, one per title, from parallel arrays of titles
 * and asset path rows. getItem creates each page through ImagePageFragment.newInstance, which
 * stores the page index and paths as arguments. onCreateView builds the grid from those arguments
 * and wires taps through ImageClickListener, so a selection flows from the grid to the host
 * activity.
 */
package com.brirato.vyslib.slidingtabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirato.vyslib.PlatformUtils;
import com.brirato.vyslib.ThumbnailAdapter;

/**
 * One page per title, each a grid of the asset images in the same row of paths. A tap on an
 * image calls the host activity's OnImageSelectedListener with the image and page indices.
 */
public class ImagePagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final String[][] paths;

    public ImagePagerAdapter(FragmentManager fm, String[] titles, String[][] paths) {
        super(fm);
        this.titles = titles;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        // The page count comes from titles alone, so paths needs at least as many rows for getItem
        // to index.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
        return ImagePageFragment.newInstance(position, paths[position]);
    }

    /**
     * A grid of thumbnails. Its page index and asset paths are kept in the arguments, so the
     * system can recreate it.
     */
    public static class ImagePageFragment extends Fragment {

        /**
         * The system recreates the page through this empty public constructor; the page's state
         * comes only from its arguments.
         */
        public ImagePageFragment() {
        }

        static ImagePageFragment newInstance(int pageIndex, String[] paths) {
            ImagePageFragment frag = new ImagePageFragment();
            Bundle args = new Bundle();
            args.putInt("page", pageIndex);
            args.putStringArray("paths", paths);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int pageIndex = getArguments().getInt("page");
            String[] paths = getArguments().getStringArray("paths");
            GridView grid = new GridView(getActivity());
            // As many 100 dp columns as fit, the spare width spread between them.
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setColumnWidth((int) PlatformUtils.dpToPx(100, getResources()));
            grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
            grid.setGravity(Gravity.CENTER);
            grid.setAdapter(new ThumbnailAdapter(getActivity(), paths, 100, 100, ImageView.ScaleType.CENTER_CROP));
            // The page index is fixed per fragment, so a tap on any page reports the page it came
            // from.
            grid.setOnItemClickListener(new ImageClickListener(this, pageIndex));
            return grid;
        }
    }
}
