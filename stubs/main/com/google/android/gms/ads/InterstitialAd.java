/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (a full-screen ad): it loads nothing, so
 * it is never loaded; loadAd reports AdRequest.ERROR_CODE_NO_FILL to the listener, and show shows
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /** With no ad loaded there is nothing to show. */
    public void show() {
        Log.w("InterstitialAd", "The interstitial has not loaded, nothing is shown.");
    }
}
