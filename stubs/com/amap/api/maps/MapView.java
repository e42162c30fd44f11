// Stand-in for the AMap SDK's MapView (the map SDK is not served here): a plain View that draws a
// grid background and the markers and polylines of its AMap at their web-mercator positions
// around the camera; drag pans, a tap reports a map click.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean created;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (savedInstanceState != null) {
            map.centerLat = savedInstanceState.getDouble("map_center_lat", map.centerLat);
            map.centerLng = savedInstanceState.getDouble("map_center_lng", map.centerLng);
            map.zoom = savedInstanceState.getFloat("map_zoom", map.zoom);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        created = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("map_center_lat", map.centerLat);
        outState.putDouble("map_center_lng", map.centerLng);
        outState.putFloat("map_zoom", map.zoom);
    }

    public AMap getMap() {
        return map;
    }

    /** Hands the map to listener once the view is set up (posted, as the map is ready). */
    public void getMapAsyn(OnMapReadyListener listener) {
        handler.post(() -> {
            if (created) listener.onMapReady(map);
        });
    }

    public interface OnMapReadyListener {
        void onMapReady(AMap map);
    }

    private double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom) * getResources().getDisplayMetrics().density;
    }

    private static double mercX(double lng) {
        return (lng + 180) / 360;
    }

    private static double mercY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float[] project(LatLng point) {
        double size = worldSize(map.zoom);
        float x = (float) ((mercX(point.longitude) - mercX(map.centerLng)) * size + getWidth() / 2f);
        float y = (float) ((mercY(point.latitude) - mercY(map.centerLat)) * size + getHeight() / 2f);
        return new float[]{x, y};
    }

    float zoomToFit(LatLng sw, LatLng ne, int padding) {
        double dx = Math.abs(mercX(ne.longitude) - mercX(sw.longitude));
        double dy = Math.abs(mercY(sw.latitude) - mercY(ne.latitude));
        double availableW = Math.max(1, getWidth() - 2 * padding);
        double availableH = Math.max(1, getHeight() - 2 * padding);
        double density = getResources().getDisplayMetrics().density;
        double zoomX = dx <= 0 ? 18 : Math.log(availableW / (dx * 256 * density)) / Math.log(2);
        double zoomY = dy <= 0 ? 18 : Math.log(availableH / (dy * 256 * density)) / Math.log(2);
        double zoom = Math.min(zoomX, zoomY);
        if (Double.isNaN(zoom) || Double.isInfinite(zoom)) zoom = 12;
        return (float) Math.max(3, Math.min(18, zoom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean night = map.mapType == AMap.MAP_TYPE_NIGHT;
        canvas.drawColor(night ? 0xFF1F2430 : 0xFFEFF1EA);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(night ? 0xFF2E3442 : 0xFFDADDD3);
        float step = 48 * getResources().getDisplayMetrics().density;
        for (float x = 0; x < getWidth(); x += step) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (float y = 0; y < getHeight(); y += step) canvas.drawLine(0, y, getWidth(), y, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : new ArrayList<>(map.polylines)) {
            List<LatLng> points = line.getPoints();
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            for (int i = 1; i < points.size(); i++) {
                float[] a = project(points.get(i - 1));
                float[] b = project(points.get(i));
                canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : new ArrayList<>(map.markers)) {
            if (marker.getPosition() == null) continue;
            float[] at = project(marker.getPosition());
            Bitmap icon = marker.getIconBitmap();
            if (icon == null) {
                paint.setColor(0xFFE53935);
                canvas.drawCircle(at[0], at[1], 8 * getResources().getDisplayMetrics().density,
                        paint);
            } else {
                canvas.drawBitmap(icon, at[0] - icon.getWidth() * marker.getAnchorU(),
                        at[1] - icon.getHeight() * marker.getAnchorV(), null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.touchListener != null) map.touchListener.onTouch(event);
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(event.getX() - downX) > slop
                        || Math.abs(event.getY() - downY) > slop)) {
                    dragging = true;
                }
                if (dragging && map.getUiSettings().scrollGestures) {
                    double size = worldSize(map.zoom);
                    double cx = mercX(map.centerLng) - (event.getX() - lastX) / size;
                    double cy = mercY(map.centerLat) - (event.getY() - lastY) / size;
                    map.centerLng = cx * 360 - 180;
                    map.centerLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy))));
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && map.clickListener != null) {
                    double size = worldSize(map.zoom);
                    double cx = mercX(map.centerLng) + (event.getX() - getWidth() / 2f) / size;
                    double cy = mercY(map.centerLat) + (event.getY() - getHeight() / 2f) / size;
                    map.clickListener.onMapClick(new LatLng(
                            Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy)))),
                            cx * 360 - 180));
                }
                if (!dragging) performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
