/*
 * Keeps the editor's showInterstitial flag in step with the interstitial ad: set once an ad loads,
 * cleared when one closes, after which loadInterstitial requests the next.
 */
package com.brirato.nicehair;

import com.google.android.gms.ads.AdListener;

/* package */ final class EditorAdListener extends AdListener {
    final ActivityEditor editor;

    EditorAdListener(final ActivityEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onAdLoaded() {
        editor.showInterstitial = true;
    }

    @Override
    public final void onAdClosed() {
        editor.showInterstitial = false;
        editor.loadInterstitial();
    }
}
