/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps.model;

/** The stand-in always shows the location as a blue dot, so the style keeps nothing. */
public final class MyLocationStyle {
    public MyLocationStyle myLocationType(int type) { return this; }

    public MyLocationStyle showMyLocation(boolean show) { return this; }
}
