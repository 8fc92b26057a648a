package com.valranex.ads;

import android.app.Activity;

import com.matsuemulator.psxlite.R;

import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.z;

public class InterstitialAd implements z {
	private Activity activity;
	
	/**
	 * The interstitial is registered with the SDK at construction. show() later passes this object
	 * as the listener.
	 */
	public InterstitialAd(Activity activity) {
		this.activity = activity;
		String appKey = activity.getResources().getString(R.string.adfurikun_interstitial_id);
		AdfurikunIntersAd.a(activity, appKey, null, 1, 50, null, "");
	}

	/**
	 * All callback results are ignored, so show() gives no outcome to the caller.
	 */
	@Override
	public void a(int index, int result) {
        switch (result) {
        default:
            return;
    } 
	}

	@Override
	public void a(int index) {
	}

	@Override
	public void b(int index) {
	}

	@Override
	public void c(int index) {
	}

	@Override
	public void d(int index) {
	}
	
	public void show(){
		AdfurikunIntersAd.a(activity, 0, this);
	}
	
	/**
	 * Call when the host is finished. show() after this depends on SDK state.
	 */
	public void destroy(){
		AdfurikunIntersAd.a();
	}
}
