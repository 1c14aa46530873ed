/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng value) {
        position = value;
        return this;
    }

    public LatLng getPosition() { return position; }

    /** Markers are drawn as plain dots, so the title and icon are not kept. */
    public MarkerOptions title(String value) { return this; }

    public MarkerOptions icon(BitmapDescriptor value) { return this; }
}
