package com.valranex.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * A Google native ad of the given size (full width, fixed height) and ad unit. The host adds
 * getView() to its layout and then calls loadAd(); a failed load is logged under the host's tag.
 */
public class NativeAdBanner {
	private final NativeExpressAdView adView;

	public NativeAdBanner(Context context, String adUnitId, AdSize adSize, final String tag) {
		adView = new NativeExpressAdView(context);
		adView.setAdSize(adSize);
		adView.setAdUnitId(adUnitId);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d(tag, "Native ad failed to load: " + errorCode);
			}
		});
	}

	public NativeExpressAdView getView() {
		return adView;
	}

	public void loadAd() {
		adView.loadAd(new AdRequest.Builder().build());
	}
}
