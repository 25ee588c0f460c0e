/*
 * Draws the stored offline zone as a rectangle outline on the map. The constructor turns a centre
 * and half-spans into the four edges. Each draw converts the north-west and south-east corners to
 * screen pixels through the map's current projection, so the outline follows panning and zooming.
 */
package com.alvitec.bbddoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.alvitec.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class OverlayZonaOffline extends Overlay{
	private Context context;
	
	private double lonOeste;
	private double latSur;
	private double lonEste;
	private double latNorte;
    
	public OverlayZonaOffline(Context c, double lat, double lon, double rangoLat, double rangoLon) {
		context = c;
		// A centre latitude of 40.0 with rangoLat 0.2 gives a north edge at 40.2 and a south edge
		// at 39.8.
		latNorte = lat + rangoLat;
		latSur = lat - rangoLat;
		lonEste = lon + rangoLon;
		lonOeste = lon - rangoLon;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	      
	    Point pNorteOeste = new Point();
	    // GeoPoint takes microdegrees, so each edge is multiplied by 1E6 and truncated to an int.
	    GeoPoint g = new GeoPoint((int)(latNorte*1E6), (int)(lonOeste*1E6));
	    mapView.getProjection().toPixels(g, pNorteOeste);
	    
	    Point pSurEste = new Point();
	    GeoPoint g2 = new GeoPoint((int)(latSur*1E6), (int)(lonEste*1E6));
	    mapView.getProjection().toPixels(g2, pSurEste);
	
	      
	    
	    Paint paint = new Paint();
	    paint.setColor(context.getResources().getColor(R.color.AzulOK));
	    paint.setStrokeWidth(5);
	    // STROKE draws only the outline, so the map inside the zone stays visible.
	    paint.setStyle(Paint.Style.STROKE);
	    
	    canvas.drawRect(pNorteOeste.x, pNorteOeste.y, pSurEste.x, pSurEste.y, paint);
	
	  }

}
