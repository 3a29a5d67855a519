/*
 * Stand-in for Google's Marker (play-services-maps, see maps.MapView): a marker on a map, with the
 * options it was added with, changed by its setters; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final MarkerOptions options;
    private boolean infoWindowShown;

    /**
     * Setters change the given options object itself, so markers added from one MarkerOptions
     * change together; real markers copy their options.
     */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }

    public void setRotation(float rotation) {
        options.rotation = rotation;
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon = icon;
    }

    public void setTitle(String title) {
        options.title = title;
    }

    public void setSnippet(String snippet) {
        options.snippet = snippet;
    }

    public boolean isVisible() {
        return options.visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void remove() {
        map.remove(this);
    }
}
