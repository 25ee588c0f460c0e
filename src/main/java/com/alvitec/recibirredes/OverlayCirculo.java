package com.alvitec.recibirredes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Location;

import com.alvitec.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws only the search-radius circle, with no markers, in the same way as MyItemizedOverlayRedes.
 */
public class OverlayCirculo extends Overlay{
	
	private Context mContext;
	private Location ubicacionUsuario; //Es solo para dibujar el radio circulo
	private double radioKm;
	/**
	 * The radius is drawn at 150%; for example, 1 km gives 1500 m.
	 */
	private double incrementoRadio = 1.5; //Para Mostrar el radio 50% mas alla de encontrar redes
	
	public OverlayCirculo(Context c, Location ubicacion, double radio){
		mContext = c;
		ubicacionUsuario = ubicacion;
		radioKm = radio;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		dibujarCirculoRadio(mapView, canvas);
		super.draw(canvas, mapView, false);
	}
	
	//Dibuja el circulo del radio de busqueda alrededor del usuario
	private void dibujarCirculoRadio(MapView mapView, Canvas canvas){
		Point po = new Point();
		GeoPoint g = new GeoPoint((int)(ubicacionUsuario.getLatitude()*1E6), (int)(ubicacionUsuario.getLongitude()*1E6));
		mapView.getProjection().toPixels(g, po);
		
		// Converts the radius in metres to pixels at the current zoom and the user's latitude.
		float radio= (float)(mapView.getProjection().metersToEquatorPixels((float)(radioKm  * incrementoRadio * 1000.0))
				/ Math.cos(Math.toRadians(ubicacionUsuario.getLatitude())));

		Paint p;
		Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setAlpha(15);
    	RadialGradient shader = new RadialGradient(po.x,po.y,radio,mContext.getResources().getColor(R.color.AzulMuyClaro), mContext.getResources().getColor(R.color.AzulClaro),Shader.TileMode.CLAMP);
    	paint.setShader(shader);
    	canvas.drawCircle(po.x, po.y, radio, paint);
		
    	//Pincel del punto central
		p = new Paint();
		p.setColor(mContext.getResources().getColor(R.color.AzulOscuro));
		// setColor resets alpha, so this call must stay after it.
		p.setAlpha(15);

		//Punto Centro 
		canvas.drawPoint(po.x, po.y, p);
		canvas.drawCircle(po.x, po.y, 5, p);
	}
	
}
