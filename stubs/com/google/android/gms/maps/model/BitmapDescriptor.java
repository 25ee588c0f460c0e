/*
 * Stand-in for the map renderer's marker image: the drawable resource it comes from.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
