/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/** A camera move: a new target and zoom, or a zoom step when target is null. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
