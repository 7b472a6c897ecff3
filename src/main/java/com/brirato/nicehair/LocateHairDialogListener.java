/*
 * Handles a confirm dialog in ActivityLocateHair: the positive button navigates up to the parent
 * screen with NavUtils, leaving this one, and the negative button just lets the dialog close.
 */
package com.brirato.nicehair;

import android.content.DialogInterface;
import android.support.v4.app.NavUtils;

final class LocateHairDialogListener implements DialogInterface.OnClickListener {

    final ActivityLocateHair activity;

    LocateHairDialogListener(ActivityLocateHair activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                NavUtils.navigateUpFromSameTask(activity);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }
}
