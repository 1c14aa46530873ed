/*
 * Stand-in for the AMap 3D map SDK (a renderer): the served com.amap.api:3dmap stops at 8.0.0, which
 * lacks members MapPicker calls. Only the members MapPicker calls, written from its calls.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.Marker;

/**
 * A plain view in place of the map: a solid land colour, the markers as red dots and the location
 * as a blue dot. A tap reports the point under the finger to the map-click listener.
 */
public class TextureMapView extends View {
    private final AMap map = new AMap(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;

    public TextureMapView(Context context) {
        super(context);
        setClickable(true);
    }

    public void onCreate(Bundle state) {}

    public AMap getMap() { return map; }

    /** The first resume after creation or a reload reports the map loaded, posted after the caller's own setup. */
    public void onResume() {
        if (loaded) return;
        loaded = true;
        main.post(() -> {
            if (map.loaded != null) map.loaded.onMapLoaded();
        });
    }

    void reload() {
        loaded = false;
        onResume();
    }

    public void onPause() {}

    public void onDestroy() {
        main.removeCallbacksAndMessages(null);
        map.deactivate();
    }

    public void onLowMemory() {}

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && map.click != null) {
            map.click.onMapClick(map.at(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f));
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == AMap.MAP_TYPE_NIGHT ? 0xFF1F2A36 : 0xFFE3EDD9);
        float radius = 7f * getResources().getDisplayMetrics().density;
        paint.setColor(0xFFE53935);
        for (Marker marker : map.markers) dot(canvas, marker.getPosition().latitude, marker.getPosition().longitude, radius);
        paint.setColor(0xFF1E88E5);
        if (map.myLocation != null) dot(canvas, map.myLocation.getLatitude(), map.myLocation.getLongitude(), radius);
    }

    private void dot(Canvas canvas, double latitude, double longitude, float radius) {
        float[] offset = map.offset(latitude, longitude);
        canvas.drawCircle(getWidth() / 2f + offset[0], getHeight() / 2f + offset[1], radius, paint);
    }
}
