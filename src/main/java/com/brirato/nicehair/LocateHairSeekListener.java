/*
 * Turns seek bar progress into activity.brushSizeRatio by dividing by 100, so progress 50 gives
 * 0.5. Only user drags redraw the brush preview; on release the preview is reset and the size
 * applied.
 */
package com.brirato.nicehair;

import android.widget.SeekBar;

final class LocateHairSeekListener implements SeekBar.OnSeekBarChangeListener {
    final ActivityLocateHair activity;

    LocateHairSeekListener(final ActivityLocateHair activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.brushSizeRatio = (float) progress / 100.0f;
        if (fromUser) {
            activity.drawBrushPreview();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        activity.resetBrushPreview();
        activity.applyBrushSize();
    }
}
