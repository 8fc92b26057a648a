package com.valranex.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * A Google native ad of the given size (full width, fixed height) and ad unit. The host adds
 * getView() to its layout and then calls loadAd().
 */
public class NativeAdBanner {
	private final NativeExpressAdView adView;

	public NativeAdBanner(Context context, String adUnitId, AdSize adSize, String tag) {
		adView = new NativeExpressAdView(context);
		adView.setAdSize(adSize);
		adView.setAdUnitId(adUnitId);
	}

	public NativeExpressAdView getView() {
		return adView;
	}

	public void loadAd() {
		adView.loadAd(new AdRequest.Builder().build());
	}
}
