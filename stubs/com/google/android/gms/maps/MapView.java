/*
 * Stand-in for Google's MapView (play-services-maps). The served library hands all its work to the
 * Google Play Services app, which no phone here has, so under it no map is ever ready. This view is
 * a plain FrameLayout that draws nothing and holds one GoogleMap, ready at once.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(context, options.camera);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /**
     * Calls back at once; the real view calls back later on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
