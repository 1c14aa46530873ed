/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps.model;

import android.view.View;

public final class Marker {
    private final View view;
    private LatLng position;

    public Marker(View view, LatLng position) {
        this.view = view;
        this.position = position;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }
}
