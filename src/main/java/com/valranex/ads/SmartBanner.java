package com.valranex.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A Google banner of the given size and ad unit. The host adds getView() to its layout and then
 * calls loadAd(); a failed load is logged under the host's tag.
 */
public class SmartBanner {
	private final AdView adView;

	public SmartBanner(Context context, String adUnitId, AdSize adSize, final String tag) {
		adView = new AdView(context);
		adView.setAdSize(adSize);
		adView.setAdUnitId(adUnitId);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d(tag, "Banner ad failed to load: " + errorCode);
			}
		});
	}

	public AdView getView() {
		return adView;
	}

	public void loadAd() {
		adView.loadAd(new AdRequest.Builder().build());
	}
}
