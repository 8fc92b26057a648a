/*
 * Stand-in for the Adfurikun SDK's interstitial listener (`z`), called with the index of the
 * interstitial setting that AdfurikunIntersAd.a(Activity, int, z) was asked to show.
 * a(int, int) gives a result code (the stand-in SDK reports only that it could not show); a(int),
 * b(int), c(int) and d(int) are the SDK's other outcomes of a show, which the stand-in never reports.
 */
package jp.tjkapp.adfurikunsdk;

public interface z {
    void a(int index, int result);

    void a(int index);

    void b(int index);

    void c(int index);

    void d(int index);
}
