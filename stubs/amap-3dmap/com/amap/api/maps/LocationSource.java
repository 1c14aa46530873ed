/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener { void onLocationChanged(Location location); }
}
