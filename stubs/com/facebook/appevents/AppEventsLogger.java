/*
 * Stand-in for Facebook's AppEventsLogger (see com.facebook.FacebookSdk): writes each event and its
 * parameters to the Android log.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.util.TreeMap;

public final class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        if (!FacebookSdk.isInitialized()) {
            // The real SDK throws FacebookSdkNotInitializedException instead.
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("AppEvents", "Event " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, Object> values = new TreeMap<>();
        // Null parameters throw here; the real logger accepts them.
        for (String key : parameters.keySet()) {
            values.put(key, parameters.get(key));
        }
        Log.i("AppEvents", "Event " + eventName + " " + values);
    }
}
