/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: the request an ad view or interstitial loads
 * with. Nothing is requested from the network.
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
