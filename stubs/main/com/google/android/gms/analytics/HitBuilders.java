/*
 * Stand-in for Google Analytics' HitBuilders: builders of the parameter maps of a screen view and an
 * event hit (Measurement Protocol keys), each built by a(). Tracker sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /** a(String) sets the category, b(String) the action, c(String) the label. */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder c(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> a() {
            Map<String, String> built = new HashMap<>(hit);
            built.put("&t", "event");
            return built;
        }
    }
}
