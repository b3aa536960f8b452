/*
 * Stand-in for Play services' AdRequest (com.google.android.gms.ads, served by Google's own
 * repository only): a request that carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
