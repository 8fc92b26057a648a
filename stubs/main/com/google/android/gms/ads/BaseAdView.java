/*
 * Stand-in for the Google Mobile Ads SDK's BaseAdView, the view of a banner or native ad: an empty
 * view that takes the space of its AdSize. No ads are loaded: loadAd reports
 * AdRequest.ERROR_CODE_NO_FILL to the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class BaseAdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Nothing is fetched; the listener hears on the main thread that no ad came. */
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = adSize.getWidth() == AdSize.FULL_WIDTH
                ? MeasureSpec.getSize(widthMeasureSpec) : adSize.getWidthInPixels(getContext());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }
}
