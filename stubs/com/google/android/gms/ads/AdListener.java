/*
 * Stand-in for Play services' AdListener (com.google.android.gms.ads, served by Google's own
 * repository only): told when an interstitial closes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
