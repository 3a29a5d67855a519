/*
 * Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics): hits as the measurement
 * protocol names their fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets event fields only; the real builders also set custom dimensions, metrics and campaign
 * values.
 */
public final class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return hit("screenview");
        }
    }

    public static class EventBuilder {

        private final Map<String, String> hit = hit("event");

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(hit);
        }
    }

    private static Map<String, String> hit(String type) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("&t", type);
        return hit;
    }
}
