/*
 * Stand-in for Google's BitmapDescriptor (play-services-maps, see maps.MapView): names the
 * drawable that a marker shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
