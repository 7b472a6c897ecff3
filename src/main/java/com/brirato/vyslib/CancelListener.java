/*
 * Handles the cancel button of an ImagePickerDialog: the dialog closes and, unlike a grid tap
 * through SelectImageListener, no position reaches the host's ImagePickerListener.
 */
package com.brirato.vyslib;

import android.content.DialogInterface;

// Cancel closes the picker without a pick
final class CancelListener implements DialogInterface.OnClickListener {
    final ImagePickerDialog dialog;
    final int callerId;

    CancelListener(ImagePickerDialog dialog, int callerId) {
        this.dialog = dialog;
        this.callerId = callerId;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        dialog.dismissAllowingStateLoss();
    }
}
