/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Poi;

import java.util.ArrayList;
import java.util.List;

/** The map state behind a TextureMapView: camera, markers, listeners and the location dot. */
public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_NIGHT = 3;

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnPOIClickListener { void onPOIClick(Poi poi); }

    public interface OnMapLoadedListener { void onMapLoaded(); }

    public interface OnTileLoadCallback { void onTileLoad(boolean ok, int category, String message); }

    final TextureMapView view;
    final List<Marker> markers = new ArrayList<>();
    private final UiSettings settings = new UiSettings();
    LatLng target = new LatLng(0, 0);
    float zoom = 10f;
    int mapType = MAP_TYPE_NORMAL;
    OnMapClickListener click;
    OnMapLoadedListener loaded;
    private LocationSource source;
    Location myLocation;

    AMap(TextureMapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public UiSettings getUiSettings() { return settings; }

    /** A zoom step adds to the current zoom; a new target replaces target and zoom. Zoom stays 3 to 20. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        zoom = Math.max(3f, Math.min(20f, update.target == null ? zoom + update.zoom : update.zoom));
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void setLocationSource(LocationSource locationSource) { source = locationSource; }

    public void setMyLocationStyle(MyLocationStyle style) {}

    public void setMyLocationEnabled(boolean enabled) {
        if (source == null) return;
        if (!enabled) {
            source.deactivate();
            return;
        }
        source.activate(location -> {
            myLocation = location;
            view.invalidate();
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) { click = listener; }

    /** The stand-in draws no points of interest, so this listener is never called. */
    public void setOnPOIClickListener(OnPOIClickListener listener) {}

    public void setOnMapLoadedListener(OnMapLoadedListener listener) { loaded = listener; }

    /** The stand-in loads no tiles, so this callback is never called. */
    public void setTileLoadCallback(OnTileLoadCallback callback) {}

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(view, options.getPosition());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void reloadMap() { view.reload(); }

    void deactivate() {
        if (source != null) source.deactivate();
    }

    /** Degrees per dp: a linear projection around the target, 256 dp spanning 360 degrees at zoom 0. */
    private float degreesPerDp() {
        return 360f / (256f * (float) Math.pow(2, zoom)) / view.getResources().getDisplayMetrics().density;
    }

    /** The point dx, dy pixels from the view's centre. */
    LatLng at(float dx, float dy) {
        float step = degreesPerDp();
        return new LatLng(target.latitude - dy * step, target.longitude + dx * step);
    }

    /** Pixel offsets of a point from the view's centre. */
    float[] offset(double latitude, double longitude) {
        float step = degreesPerDp();
        return new float[] {(float) ((longitude - target.longitude) / step), (float) ((target.latitude - latitude) / step)};
    }
}
