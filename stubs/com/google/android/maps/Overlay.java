/*
 * Stand-in for the old maps add-on's overlay: something MapView draws over the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
