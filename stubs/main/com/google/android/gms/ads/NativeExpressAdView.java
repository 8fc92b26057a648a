/*
 * Stand-in for the Google Mobile Ads SDK's NativeExpressAdView (a native ad of a given AdSize): see
 * BaseAdView; it shows nothing and loads no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
