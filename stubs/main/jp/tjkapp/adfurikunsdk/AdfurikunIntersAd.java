/*
 * Stand-in for the Adfurikun SDK's interstitial ads: a(Activity, appKey, ...) registers an
 * interstitial setting (its index is its order of registration), a(Activity, index, listener)
 * shows one and a() drops all settings. No ads are loaded or shown: a show reports to the listener
 * that it could not show.
 */
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class AdfurikunIntersAd {
    /** The result code of a show that could not show an ad. */
    private static final int RESULT_NOT_SHOWN = -1;

    private static final List<String> appKeys = new ArrayList<>();

    private AdfurikunIntersAd() {
    }

    public static void a(Activity activity, String appKey, String title, int frequency, int max,
            String cancelText, String customText) {
        appKeys.add(appKey);
    }

    public static void a(Activity activity, int index, z listener) {
        if (listener != null) {
            listener.a(index, RESULT_NOT_SHOWN);
        }
    }

    public static void a() {
        appKeys.clear();
    }
}
