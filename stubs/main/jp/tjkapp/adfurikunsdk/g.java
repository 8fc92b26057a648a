/*
 * Stand-in for the Adfurikun SDK's banner view (`g`): an empty view that reserves the space its host
 * gives it. setAdfurikunAppKey sets the app key, d() starts it, b() pauses it, h() resumes it and
 * destroy() stops it for good. No ads are loaded or shown.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.widget.FrameLayout;

public class g extends FrameLayout {
    private String appKey;
    private boolean started;
    private boolean paused;

    public g(Context context) {
        super(context);
    }

    public void setAdfurikunAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void d() {
        started = true;
    }

    public void b() {
        paused = true;
    }

    public void h() {
        paused = false;
    }

    public void destroy() {
        started = false;
        removeAllViews();
    }
}
