/*
 * Handles the Next button of a shown MoreAppsDialog by running NextListener's step directly, so
 * the dialog advances without closing.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

// Set on the shown dialog's Next button, so the dialog stays open
final class NextButtonListener implements View.OnClickListener {
    final MoreAppsDialog dialog;
    final AlertDialog alertDialog;

    NextButtonListener(MoreAppsDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View v) {
        // BUTTON_NEGATIVE only fills the parameter; NextListener reads neither argument.
        new NextListener(dialog).onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
