/*
 * Stand-in for Google's MapsInitializer (play-services-maps, see MapView). The real one connects to
 * the Google Play Services app; this renderer-free map needs nothing set up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
