// Stand-in for the Fabric crash reporting setup, offline: keeps the kits from the latest with() call
// (a new call replaces them, so each new Application starts fresh).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static Fabric instance = null;

    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }

    /**
     * Each call replaces the instance, unlike the real Fabric, which keeps the first and ignores
     * later calls.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        instance = new Fabric(kits);
        return instance;
    }

    /** The first kit of the given class passed to the latest with(), or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (instance == null)
            return null;
        for (Kit kit : instance.kits) {
            if (type.isInstance(kit))
                return type.cast(kit);
        }
        return null;
    }
}
