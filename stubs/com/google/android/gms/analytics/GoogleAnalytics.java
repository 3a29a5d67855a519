/*
 * Stand-in for Google Analytics (play-services-analytics, which is not served here). Hits are not
 * sent to Google: each Tracker writes them to the Android log.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private int localDispatchPeriod = 1800;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Shown only in newTracker's log line; no hits are ever dispatched here.
     */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        Log.i(Tracker.TAG, "New tracker " + trackingId + ", hits dispatched every " + localDispatchPeriod + " s");
        return new Tracker(trackingId);
    }
}
