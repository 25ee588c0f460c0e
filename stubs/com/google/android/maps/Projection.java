/*
 * Stand-in for the old maps add-on's projection between the map view's pixels and the earth.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    GeoPoint fromPixels(int x, int y);

    Point toPixels(GeoPoint in, Point out);

    float metersToEquatorPixels(float meters);
}
