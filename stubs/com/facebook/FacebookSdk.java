/*
 * Stand-in for Facebook's SDK (an ad-measurement service; the served SDK doesn't resolve here as
 * declared). Nothing is sent to Facebook: AppEventsLogger writes events to the Android log.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static boolean debugEnabled;
    private static boolean initialized;

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Only sets a flag and logs; the real call also loads the app id from the manifest.
     */
    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
        Log.i("FacebookSdk", "Initialized for " + context.getPackageName() + (debugEnabled ? ", debug on" : ""));
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
