// Stand-in for the Google Play services check, offline: there are no Play services on this host,
// so it always reports them missing. Keeps nothing.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * The context is ignored; the real check inspects the installed Play services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
