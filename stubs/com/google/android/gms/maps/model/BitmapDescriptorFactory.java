/*
 * Stand-in for Google's BitmapDescriptorFactory (play-services-maps, see maps.MapView).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    /**
     * Works with no map or initialize call, unlike the real factory, which throws then.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
