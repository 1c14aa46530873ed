/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate zoomIn() { return new CameraUpdate(null, 1f); }

    public static CameraUpdate zoomOut() { return new CameraUpdate(null, -1f); }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return new CameraUpdate(target, zoom); }
}
