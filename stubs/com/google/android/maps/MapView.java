/*
 * Stand-in for the old maps add-on's map view, which renders no tiles: a Web Mercator projection
 * over its own centre and zoom, where dragging one finger pans and pinching two fingers zooms, and
 * its overlays drawn over an empty map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View implements Projection {

    private static final double EQUATOR_METERS = 40075016.686;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private double latitude;
    private double longitude;
    private double zoom = 1;

    private float lastX;
    private float lastY;
    private float lastDistance;
    private boolean pinching;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No tiles are drawn, so there is no satellite layer to switch. */
    public void setSatellite(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return this;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }

    private double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    private double worldX(double lon) {
        return (lon + 180) / 360 * worldSize();
    }

    private double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private double longitudeAt(double worldX) {
        return worldX / worldSize() * 360 - 180;
    }

    private double latitudeAt(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
    }

    public GeoPoint fromPixels(int x, int y) {
        double lat = latitudeAt(worldY(latitude) + y - getHeight() / 2.0);
        double lon = longitudeAt(worldX(longitude) + x - getWidth() / 2.0);
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - worldX(longitude) + getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - worldY(latitude) + getHeight() / 2.0);
        return out;
    }

    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize() / EQUATOR_METERS);
    }

    /**
     * Pans on every one-finger drag whether or not the view is clickable, whereas the add-on's
     * MapView ignores touches unless it is clickable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinching = true;
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() > 1) {
                    float d = distance(event);
                    zoom = Math.max(1, Math.min(21, zoom + Math.log(d / lastDistance) / Math.log(2)));
                    lastDistance = d;
                } else if (!pinching) {
                    double lon = longitudeAt(worldX(longitude) + lastX - event.getX());
                    longitude = (lon % 360 + 540) % 360 - 180;
                    double lat = latitudeAt(worldY(latitude) + lastY - event.getY());
                    latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }
}
