/*
 * Closes a LoveAppDialog when its cancel button is pressed; the dialog interface and button index
 * passed in are ignored.
 */
package com.brirato.vyslib;

import android.content.DialogInterface;

final class LoveAppCancelListener implements DialogInterface.OnClickListener {
    final LoveAppDialog dialog;

    LoveAppCancelListener(LoveAppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        dialog.dismissAllowingStateLoss();
    }
}
