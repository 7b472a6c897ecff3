/*
 * Moves the tips dialog forward one tip per tap and closes it after the last tip.
 */
package com.brirato.vyslib;

import android.view.View;
import android.widget.Button;

// Set on the tips dialog's button: shows the next tip, or closes the dialog after the last
final class TipsNextListener implements View.OnClickListener {
    final TipsDialogFragment fragment;
    final Button button;

    TipsNextListener(TipsDialogFragment fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        // This is the same test showTip uses for the label, so the button reads done exactly when
        // this tap dismisses.
        if (fragment.current + 1 < fragment.tips.length) {
            fragment.current++;
            fragment.showTip(button);
        } else {
            fragment.dismiss();
        }
    }
}
