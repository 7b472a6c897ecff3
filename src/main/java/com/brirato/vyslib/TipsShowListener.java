/*
 * Prepares the tips dialog once it is on screen, when its positive button exists.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

// Shows the first tip once the dialog is shown, and gives the button its own listener so next does not dismiss the dialog
final class TipsShowListener implements DialogInterface.OnShowListener {
    final TipsDialogFragment fragment;
    final AlertDialog dialog;

    TipsShowListener(TipsDialogFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface d) {
        // AlertDialog creates its buttons as it is shown, so the button is looked up here and not
        // in onCreateDialog.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        fragment.showTip(button);
        button.setOnClickListener(new TipsNextListener(fragment, button));
    }
}
