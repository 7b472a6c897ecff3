/*
 * Advances a MoreAppsDialog to its next app and shows it.
 */
package com.brirato.vyslib;

import android.content.DialogInterface;

// Shows the next app, wrapping round to the first after the last
final class NextListener implements DialogInterface.OnClickListener {
    final MoreAppsDialog dialog;

    NextListener(MoreAppsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        // Taking the remainder modulo adCount wraps the index; for example, with 3 apps, index 2
        // becomes 0.
        dialog.currentIndex = (dialog.currentIndex + 1) % dialog.adCount;
        dialog.showAd(dialog.currentIndex);
    }
}
