/*
 * Stand-in for the Google Mobile Ads SDK's AdView (a banner): see BaseAdView; it shows nothing and
 * loads no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
