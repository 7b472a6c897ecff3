/*
 * Routes a tap on the Download button of a shown MoreAppsDialog to the same handling as a positive
 * dialog click, while the dialog stays on screen.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

// Set on the shown dialog's Download button, so the dialog stays open
final class DownloadButtonListener implements View.OnClickListener {
    final MoreAppsDialog dialog;
    final AlertDialog alertDialog;

    DownloadButtonListener(MoreAppsDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View v) {
        // The arguments only fit the interface; DownloadClickListener reads neither of them.
        new DownloadClickListener(dialog).onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
    }
}
