// Stand-in for the Google Mobile Ads request, offline: keeps the test devices and network extras it was built with.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {
    /**
     * The real constant is a hashed device ID, not this plain word.
     */
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private final List<String> testDevices;
    private final List<AdMobExtras> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = Collections.unmodifiableList(new ArrayList<>(builder.testDevices));
        networkExtras = Collections.unmodifiableList(new ArrayList<>(builder.networkExtras));
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final List<AdMobExtras> networkExtras = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
