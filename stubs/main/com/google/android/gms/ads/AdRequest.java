/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: the request an ad view or interstitial loads
 * with, and the error codes a failed load reports. Nothing is requested from the network.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The load reached no ad server and got no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
