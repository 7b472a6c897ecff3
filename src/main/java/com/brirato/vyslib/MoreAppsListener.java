/*
 * Callback through which MoreAppsDialog's download buttons report the app on screen.
 */
package com.brirato.vyslib;

// Receives the position of the app chosen for download in a MoreAppsDialog
public interface MoreAppsListener {
    void onMoreAppSelected(int position);
}
