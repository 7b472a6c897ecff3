// Stand-in for Google Analytics, offline: one instance per process that hands out trackers which
// keep their hits; nothing is dispatched. Keeps the dry-run flag.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance = null;

    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            // Nothing is logged offline.
        }
    };
    private boolean dryRun = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    // Activity reporting and dispatching need the network, so these do nothing offline.
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The config resource is ignored and each call gives a new empty Tracker, unlike Google
     * Analytics, which reads tracker settings from that XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
