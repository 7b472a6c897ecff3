// Stand-in for the Crashlytics NDK kit, offline: native crashes are not reported; keeps nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
