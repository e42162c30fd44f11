// Stand-in for the AMap SDK's Marker (the map SDK is not served here): a marker on the stand-in
// MapView; remove() takes it off the map.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class Marker {
    private final MarkerOptions options;
    private final Runnable onRemove;

    public Marker(MarkerOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }

    public Bitmap getIconBitmap() {
        return options.icon == null ? null : options.icon.bitmap;
    }

    public void remove() {
        onRemove.run();
    }
}
