/*
 * Reports the app that the MoreAppsDialog currently shows to the dialog's MoreAppsListener.
 */
package com.brirato.vyslib;

import android.content.DialogInterface;

// Hands the position of the app shown to the host, which opens its store page
final class DownloadClickListener implements DialogInterface.OnClickListener {
    final MoreAppsDialog dialog;

    DownloadClickListener(MoreAppsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        // The index is read at click time, so it reflects any Next taps made before.
        dialog.listener.onMoreAppSelected(dialog.currentIndex);
    }
}
