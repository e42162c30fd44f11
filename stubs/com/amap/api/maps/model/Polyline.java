// Stand-in for the AMap SDK's Polyline (the map SDK is not served here): a line on the stand-in
// MapView; remove() takes it off the map.
package com.amap.api.maps.model;

import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final Runnable onRemove;

    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(options.points);
    }

    public float getWidth() {
        return options.width;
    }

    public int getColor() {
        return options.color;
    }

    public void remove() {
        onRemove.run();
    }
}
