/*
 * Feeds a seek bar's position into ActivityEditor's saturation as a fraction and asks the editor
 * to render again when a drag ends on a new value.
 */
package com.brirato.nicehair;

import android.widget.SeekBar;

/* package */ final class SaturationSeekListener implements SeekBar.OnSeekBarChangeListener  {
    /**
     * The editor whose saturation and lastSaturation fields this listener writes and whose
     * startRender it calls.
     */
    final ActivityEditor editor;

    /* package */ SaturationSeekListener(final ActivityEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress to a fraction, for example 50 to 0.5. The value is stored on every change,
        // but rendering waits for release.
        editor.saturation = (float) progress / 100;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Re-renders only when the released value differs from the last rendered one, kept in
        // lastSaturation.
        if (editor.saturation != editor.lastSaturation) {
            // Set before startRender, so a later release on the same value finds the two equal and
            // skips the render.
            editor.lastSaturation = editor.saturation;
            editor.startRender();
        }
    }
}
