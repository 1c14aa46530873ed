/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps;

/** The stand-in draws no controls and takes no gestures but taps, so these settings change nothing. */
public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {}

    public void setScaleControlsEnabled(boolean enabled) {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setTiltGesturesEnabled(boolean enabled) {}
}
