/*
 * Stand-in for the old maps add-on's activity, the base of screens that hold a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
