/*
 * Stand-in for the old maps add-on's overlay item: a point with a title.
 */
package com.google.android.maps;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }
}
