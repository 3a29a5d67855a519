/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): writes each hit to the Android log
 * with its tracking id and the screen name last set.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tracker {

    static final String TAG = "GoogleAnalytics";

    private final Map<String, String> fields = new LinkedHashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /**
     * Only logs the hit; the real tracker queues it for dispatch.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(fields);
        hit.putAll(params);
        Log.i(TAG, "Hit " + hit);
    }
}
