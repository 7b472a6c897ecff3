/*
 * Stateless static helpers over Android platform services. Each reads what it needs from the
 * Activity, Context or Resources passed in. Each returns a plain value or, where a failure can be
 * caught, a default given by the caller or an empty default.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.widget.Toast;

/*
Device, display and intent helpers
 */
public final class PlatformUtils {

    // Amazon devices take the Amazon store links
    public static boolean isAmazonDevice() {
        // Calling equalsIgnoreCase on the constant also copes with a null MANUFACTURER, which
        // returns false.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // Display size in pixels, or nDefault x nDefault when it cannot be read
    public static Point getMaxImageSize(final Activity activity, final int nDefault) {
        Point size = new Point(nDefault, nDefault);
        try {
            activity.getWindowManager().getDefaultDisplay().getSize(size);
        } catch (Exception e) {
            size.set(nDefault, nDefault);
        }
        // A zero or negative size read from the display is also replaced, so callers get positive
        // dimensions whenever nDefault is positive.
        if (size.x <= 0 || size.y <= 0)
            size.set(nDefault, nDefault);
        return size;
    }

    public static void showToast(final String sMessage, final int nDuration, final Activity activity) {
        Toast.makeText(activity, sMessage, nDuration).show();
    }

    // True if some activity can take the intent
    public static boolean isIntentAvailable(final Intent intent, final Context context) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity could launch.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // The app's version name, or "" if it cannot be read
    public static String getVersionInfo(final Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static float dpToPx(final float dp, final Resources res) {
        // For example, 16 dp on a display with density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
