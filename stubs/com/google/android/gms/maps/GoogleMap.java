/*
 * Stand-in for the map renderer's map: it draws nothing, and keeps its map type, markers,
 * polygons and camera so that they can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private int mapType = MAP_TYPE_NORMAL;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
    private CameraUpdate camera;

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public List<PolygonOptions> getPolygons() {
        return polygons;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
    }

    /**
     * Only keeps the update for getCamera to return; the real map moves its camera and has no
     * getCamera.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
