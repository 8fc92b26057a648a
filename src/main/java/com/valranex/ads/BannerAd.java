package com.valranex.ads;

import android.content.Context;
import android.content.res.Resources;

import com.matsuemulator.psxlite.R;

import jp.tjkapp.adfurikunsdk.g;

public class BannerAd {
	private g adView;
	private int height;
	
	/**
	 * A large banner uses the big key and height resources. The height is taken from dimens, not
	 * from the view.
	 */
	public BannerAd(Context context, boolean isLarge) {
		String appKey;
		Resources res = context.getResources();
		if (isLarge) {
			appKey = res.getString(R.string.adfurikun_banner_big_id);
			height = res.getDimensionPixelSize(R.dimen.ad_big_height);
		}else {
			appKey = res.getString(R.string.adfurikun_banner_id);
			height = res.getDimensionPixelSize(R.dimen.ad_height);
		}
	    // Focusable in touch mode is set and the key is applied before calling d() on the ad view.
	    adView = new g(context);
        adView.setFocusableInTouchMode(true);
        adView.setAdfurikunAppKey(appKey);
        adView.d();
	}
	
	public int getHeight() {
		return height;
	}

	public g getAdView() {
		return adView;
	}
	
	/**
	 * Forward these from the host's lifecycle so the ad view pauses and resumes with it.
	 */
	public void pause(){
		adView.b();
	}

	public void resume() {
		adView.h();
	}

	/**
	 * Call when the host is destroyed; the ad view stops for good.
	 */
	public void destroy() {
		adView.destroy();
	}
}
