/*
 * Stand-in for Play services' InterstitialAd (com.google.android.gms.ads, served by Google's own
 * repository only): shows no ad. An ad that was asked for counts as loaded, and showing it closes
 * it at once through the listener's onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // An ad is shown once; the listener may ask for the next one.
        loaded = false;
        adListener.onAdClosed();
    }
}
