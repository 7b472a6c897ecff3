/*
 * Wraps Crashlytics custom keys so that logging never throws: each helper catches any exception
 * and returns false, or true once the values are set.
 */
package com.brirato.vyslib;

import com.crashlytics.android.Crashlytics;

/*
 * Helper utilities to simplify logging through Crashlytics
 */
public final class CrashlyticsHelper {

    public static boolean logBoolean(final String sName, boolean bValue) {
        try {
            Crashlytics.getInstance().core.setString(sName, Boolean.toString(bValue));
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean logInt(final String sName, int nValue) {
        try {
            Crashlytics.getInstance().core.setInt(sName, nValue);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    // Log current memory values to crashlytics
    public static boolean logMemoryStats() {
        try {
            Runtime runtime = Runtime.getRuntime();
            if(runtime!=null) {
                // Byte counts are divided by 1024 in float and truncated to whole kilobytes, e.g.
                // a 268,435,456-byte maximum is stored as 262144.
                Crashlytics.getInstance().core.setInt("mem_total", (int) ((1.0f) * runtime.totalMemory() / 1024f));
                Crashlytics.getInstance().core.setInt("mem_max", (int) ((1.0f) * runtime.maxMemory() / 1024f));
                Crashlytics.getInstance().core.setInt("mem_free", (int) ((1.0f) * runtime.freeMemory() / 1024f));
                return true;
            }
            else {
                // -1 in all three keys marks the stats as unavailable, and the method then falls
                // through to return false.
                Crashlytics.getInstance().core.setInt("mem_total", -1);
                Crashlytics.getInstance().core.setInt("mem_max", -1);
                Crashlytics.getInstance().core.setInt("mem_free", -1);
            }
        } catch(Exception e) {}
        return false;
    }
}
