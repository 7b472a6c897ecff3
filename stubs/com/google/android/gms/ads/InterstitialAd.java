// Stand-in for the Google Mobile Ads interstitial, offline: a load always succeeds (reported later on
// the main looper), and it keeps its ad unit id, loaded state and how often it was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId = null;
    private AdListener listener = null;
    private boolean loaded = false;
    private int showCount = 0;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // Like a real load, this ends asynchronously; the listener current at that time is told.
    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            loaded = true;
            if (listener != null)
                listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Nothing is displayed and no listener callback fires here, unlike the real interstitial,
     * which opens a full-screen ad and calls onAdOpened.
     */
    public void show() {
        showCount++;
        loaded = false;
    }

    /** How many times show() was called. */
    public int getShowCount() {
        return showCount;
    }
}
