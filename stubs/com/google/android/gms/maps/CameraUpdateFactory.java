/*
 * Stand-in for Google's CameraUpdateFactory (play-services-maps, see MapView). With nothing drawn,
 * a move to bounds centres the camera on them and keeps its zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(camera -> new CameraPosition(latLng, camera.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(camera -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Keeps the zoom and ignores size and padding; the real update zooms to fit the bounds.
        return new CameraUpdate(camera -> new CameraPosition(bounds.getCenter(), camera.zoom));
    }
}
