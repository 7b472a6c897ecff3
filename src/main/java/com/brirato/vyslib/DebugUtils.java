/*
 * Reports a debug build when the integer resource IntegerIds.debug is greater than zero; zero or
 * negative means release.
 */
package com.brirato.vyslib;

import android.content.Context;

public final class DebugUtils {

    // Return TRUE if debug build
    public static boolean isDebugBuild(final Context context) {
        int isDebug = context.getResources().getInteger(IntegerIds.debug);
        if(isDebug>0)
            return true;
        return false;
    }

}
