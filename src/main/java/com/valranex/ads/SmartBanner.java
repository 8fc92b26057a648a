package com.valranex.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A Google banner of the given size and ad unit. The host adds getView() to its layout and then
 * calls loadAd().
 */
public class SmartBanner {
	private final AdView adView;

	public SmartBanner(Context context, String adUnitId, AdSize adSize, String tag) {
		adView = new AdView(context);
		adView.setAdSize(adSize);
		adView.setAdUnitId(adUnitId);
	}

	public AdView getView() {
		return adView;
	}

	public void loadAd() {
		adView.loadAd(new AdRequest.Builder().build());
	}
}
