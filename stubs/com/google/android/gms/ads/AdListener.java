// Stand-in for the Google Mobile Ads listener, offline: callbacks with empty defaults, keeps nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
