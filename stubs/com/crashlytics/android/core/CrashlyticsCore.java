// Stand-in for the Crashlytics core, offline: keeps the custom keys it is given (values as strings).
package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsCore {
    private final Map<String, String> keys = new HashMap<>();

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setInt(String key, int value) {
        keys.put(key, Integer.toString(value));
    }

    /** A copy of the keys set so far. */
    public synchronized Map<String, String> getKeys() {
        return new HashMap<>(keys);
    }
}
