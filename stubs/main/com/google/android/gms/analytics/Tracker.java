/*
 * Stand-in for Google Analytics' Tracker: a(String) sets the screen name of later hits, a(Map)
 * sends a hit built by HitBuilders. Nothing is sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void a(Map<String, String> hit) {
    }
}
