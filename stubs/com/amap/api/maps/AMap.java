// Stand-in for the AMap SDK's AMap controller (the map SDK is not served here): holds the markers,
// polylines and camera of the stand-in MapView, which draws them on a plain grid (no map tiles).
package com.amap.api.maps;

import android.view.MotionEvent;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_NIGHT = 3;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    int mapType = MAP_TYPE_NORMAL;
    OnMapClickListener clickListener;
    OnMapTouchListener touchListener;
    /** Camera centre and zoom (web-mercator zoom level: 256 * 2^zoom px around the world). */
    double centerLat = 39.909;
    double centerLng = 116.397;
    float zoom = 12;

    AMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        this.touchListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker[] holder = new Marker[1];
        holder[0] = new Marker(options, () -> {
            markers.remove(holder[0]);
            view.invalidate();
        });
        markers.add(holder[0]);
        view.invalidate();
        return holder[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline[] holder = new Polyline[1];
        holder[0] = new Polyline(options, () -> {
            polylines.remove(holder[0]);
            view.invalidate();
        });
        polylines.add(holder[0]);
        view.invalidate();
        return holder[0];
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** The stand-in moves at once; there is no animation. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    private void apply(CameraUpdate update) {
        if (update.target != null) {
            centerLat = update.target.latitude;
            centerLng = update.target.longitude;
            zoom = update.zoom;
        } else if (update.bounds != null) {
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            centerLat = (sw.latitude + ne.latitude) / 2;
            centerLng = (sw.longitude + ne.longitude) / 2;
            zoom = view.zoomToFit(sw, ne, update.padding);
        }
        view.invalidate();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }
}
