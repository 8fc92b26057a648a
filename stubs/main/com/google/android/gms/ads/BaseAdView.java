/*
 * Stand-in for the Google Mobile Ads SDK's BaseAdView, the view of a banner or native ad: an empty
 * view that takes the space of its AdSize. No ads are loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class BaseAdView extends View {
    private AdSize adSize;
    private String adUnitId;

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

    /** Nothing is fetched: the view stays empty. */
    public void loadAd(AdRequest request) {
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
