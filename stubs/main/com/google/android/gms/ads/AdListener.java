/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks of an ad view or interstitial.
 * The stand-in ads only ever report a failed load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
