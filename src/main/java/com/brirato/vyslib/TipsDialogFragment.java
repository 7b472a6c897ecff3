/*
 * Builds a one-button AlertDialog whose content is a single LinearLayout, rebuilt for each tip.
 * The tip data travels in the fragment arguments and is read back in onCreateDialog.
 * TipsShowListener draws the first tip and hands the button to TipsNextListener. That listener
 * advances current and calls showTip until the last tip, then dismisses, so showTip depends on
 * onCreateDialog having filled the fields.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows tips one at a time, each an image beside or above its text. The button reads next, and
 * done on the last tip, where it closes the dialog.
 */
public final class TipsDialogFragment extends DialogFragment {

    private int[] imageIds;
    /**
     * These fields are package-visible so TipsNextListener can read the tip count and advance the
     * index.
     */
    String[] tips;
    private int[] orientations;
    int current;
    private LinearLayout content;

    /**
     * The arrays are parallel, one entry per tip. An orientation of 0 puts the image above the
     * text, 1 left of it and 2 right of it.
     */
    public static TipsDialogFragment newInstance(int[] imageIds, String[] tips, int[] orientations) {
        TipsDialogFragment frag = new TipsDialogFragment();
        Bundle args = new Bundle();
        // The arrays go in the arguments bundle rather than fields, so they are available again
        // when the system recreates the fragment.
        args.putIntArray("imageids", imageIds);
        args.putStringArray("tips", tips);
        args.putIntArray("orientations", orientations);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        imageIds = getArguments().getIntArray("imageids");
        tips = getArguments().getStringArray("tips");
        orientations = getArguments().getIntArray("orientations");
        // Each new dialog starts from the first tip, including after recreation, since current is
        // not saved.
        current = 0;

        content = new LinearLayout(getActivity());
        content.setGravity(Gravity.CENTER);
        int pad = (int) PlatformUtils.dpToPx(16, getResources());
        content.setPadding(pad, pad, pad, pad);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(StringIds.dialog_btn_next, null)
                .create();
        dialog.setOnShowListener(new TipsShowListener(this, dialog));
        return dialog;
    }

    // Rebuilds the content for the current tip and labels the button.
    void showTip(Button button) {
        content.removeAllViews();
        int orientation = orientations[current];
        // Orientations 1 and 2 both lay out horizontally and differ only in the order the views
        // are added below.
        content.setOrientation(orientation == 0 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        ImageView image = new ImageView(getActivity());
        image.setImageResource(imageIds[current]);
        image.setAdjustViewBounds(true);
        TextView text = new TextView(getActivity());
        text.setText(tips[current]);
        text.setGravity(Gravity.CENTER);
        int gap = (int) PlatformUtils.dpToPx(8, getResources());
        text.setPadding(gap, gap, gap, gap);

        // Side by side, image and text share the width; stacked, each takes the full width.
        LinearLayout.LayoutParams imageLp = orientation == 0
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        LinearLayout.LayoutParams textLp = orientation == 0
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // Orientation 2 adds the text first, which places the image on the right.
        if (orientation == 2) {
            content.addView(text, textLp);
            content.addView(image, imageLp);
        } else {
            content.addView(image, imageLp);
            content.addView(text, textLp);
        }
        // For example, with 3 tips, indices 0 and 1 label the button next and index 2 labels it
        // done.
        button.setText(current + 1 < tips.length ? StringIds.dialog_btn_next : StringIds.dialog_btn_done);
    }
}
