/*
 * Application class that starts crash reporting through Fabric, covering native crashes too, and
 * holds the analytics trackers. Static helpers let any activity send an analytics event through
 * the app tracker. The error variants file it under the AppError category, with the given category
 * as the action. getTracker creates one tracker per TrackerType on first request and returns the
 * cached one after that.
 */
package com.brirato.nicehair;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.brirato.vyslib.DebugUtils;

import java.util.HashMap;

public class NiceHairApp extends Application {

    public static int eventCounter = 0;
    HashMap<TrackerType, Tracker> trackers;

    public NiceHairApp() {
        super();
        trackers = new HashMap<TrackerType, Tracker>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.ndk.CrashlyticsNdk());
    }

    public static void sendEvent(String category, String action, String label, Activity activity) {
        // Casting the activity's application assumes it is this class, as each helper here does.
        NiceHairApp application = (NiceHairApp) activity.getApplication();
        Tracker t = application.getTracker(TrackerType.APP_TRACKER);

        t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build()
        );
    }

    public static void sendErrorEvent(String category, String label, Activity activity) {
        sendEvent("AppError", category, label, activity);
    }

    public static void sendErrorValueEvent(String category, String label, Integer val, Activity activity) {
        NiceHairApp application = (NiceHairApp) activity.getApplication();
        Tracker t = application.getTracker(TrackerType.APP_TRACKER);

        t.send(new HitBuilders.EventBuilder()
                        .setCategory("AppError")
                        .setAction(category)
                        .setLabel(label)
                        .setValue(val)
                        .build()
        );
    }

    /**
     * Synchronized because every caller shares the tracker map. Each call also reapplies the
     * global settings: dry run in debug builds so hits are not sent, verbose logging, and local
     * dispatch every 30 seconds.
     */
    final synchronized Tracker getTracker(TrackerType trackerId) {
        if (DebugUtils.isDebugBuild(getApplicationContext())) {
            GoogleAnalytics.getInstance(this).setDryRun(true);
        } else {
            GoogleAnalytics.getInstance(this).setDryRun(false);
        }

        GoogleAnalytics.getInstance(this).getLogger()
                .setLogLevel(Logger.LogLevel.VERBOSE);

        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30);

        if (!trackers.containsKey(trackerId)) {

            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker_app);
            trackers.put(trackerId, t);

        }

        return trackers.get(trackerId);
    }
}
