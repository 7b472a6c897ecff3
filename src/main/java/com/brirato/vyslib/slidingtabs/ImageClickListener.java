/*
 * Passes a tap on a page's thumbnail grid to the activity hosting the fragment, together with that
 * page's index.
 */
package com.brirato.vyslib.slidingtabs;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

// Set on a page's grid: hands the tapped image and the page to the host activity
final class ImageClickListener implements AdapterView.OnItemClickListener {
    final Fragment fragment;
    final int pageIndex;

    ImageClickListener(Fragment fragment, int pageIndex) {
        this.fragment = fragment;
        this.pageIndex = pageIndex;
    }

    /**
     * The cast requires the host activity to implement OnImageSelectedListener; otherwise a tap
     * throws ClassCastException.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((OnImageSelectedListener) fragment.getActivity()).onImageSelected(position, pageIndex);
    }
}
