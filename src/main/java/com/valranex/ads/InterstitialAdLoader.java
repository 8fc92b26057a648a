package com.valranex.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/**
 * A Google interstitial that starts loading at construction. show() shows it once it has loaded;
 * otherwise it logs that under the host's tag and loads again.
 */
public class InterstitialAdLoader {
	private final com.google.android.gms.ads.InterstitialAd interstitialAd;
	private final String tag;

	public InterstitialAdLoader(Activity activity, String adUnitId, String tag) {
		this.tag = tag;
		interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
		interstitialAd.setAdUnitId(adUnitId);
		load();
	}

	private void load() {
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	public void show() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			Log.d(tag, "Interstitial ad not loaded yet");
			load();
		}
	}
}
