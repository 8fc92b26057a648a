/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (a full-screen ad): it loads nothing, so
 * it is never loaded, and show shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Nothing is fetched. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** With no ad loaded there is nothing to show. */
    public void show() {
        Log.w("InterstitialAd", "The interstitial has not loaded, nothing is shown.");
    }
}
