// Stand-in for the Crashlytics kit, offline: nothing is reported; its core keeps the crash keys.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The instance given to Fabric.with, or a fresh one if there is none. */
    public static Crashlytics getInstance() {
        final Crashlytics kit = Fabric.getKit(Crashlytics.class);
        // Crashlytics itself returns null here instead of a new instance.
        return kit != null ? kit : new Crashlytics();
    }
}
