package com.alvitec.recibirredes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.alvitec.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Draws the search-radius circle, then the markers, then a bubble above each marker holding its
 * title.
 */
public class MyItemizedOverlayRedes extends ItemizedOverlay {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	private Drawable imagen;
	private Location ubicacionUsuario; //Es solo para dibujar el radio circulo
	private double radioKm;
	/**
	 * The circle is drawn at 1.5 times radioKm; for example, 2 km gives a 3000 m circle.
	 */
	private double incrementoRadio = 1.5; //Para Mostrar el radio 50% mas alla de encontrar redes

	public MyItemizedOverlayRedes(Drawable defaultMarker, Context context, Location ubicacion, double radio) {
		// The marker is anchored bottom-centre on its point; dibujarRedes relies on this to place
		// bubbles above the marker's top.
		super(boundCenterBottom(defaultMarker));
		/*Feils:
		 * 	+ Drawable marcador: Donde se coloca el marcador en el mapa
		 * 	+ Context
		 * 	+ Gps Location: Ubicacion actual del usuario, util para dibujar el circulo, en el radio deseado, desde la posicion
		 *+radio del circulo en KM */
		imagen = defaultMarker;
		
		mContext  = context;
		ubicacionUsuario = ubicacion;
		radioKm = radio;
	}
 

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate() must follow every add so that ItemizedOverlay rereads size() and
		// createItem().
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
	  return mOverlays.get(i);
	}

	@Override
	public int size() {
	  return mOverlays.size();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The drawing order keeps the circle underneath and the bubbles above the markers. The
		// shadow flag is ignored, so every pass draws everything.
		dibujarCirculoRadio(mapView, canvas);
		super.draw(canvas, mapView, false); //El Super draw dibuja los marcadores de cada OverlayItem (createItem(i))
		dibujarRedes(mapView, canvas);
	}
	
	//Dibuja el circulo del radio de busqueda alrededor del usuario
	private void dibujarCirculoRadio(MapView mapView, Canvas canvas){
		Point po = new Point();
		// GeoPoint takes microdegrees; for example, 40.4168 becomes 40416800, and the cast
		// truncates.
		GeoPoint g = new GeoPoint((int)(ubicacionUsuario.getLatitude()*1E6), (int)(ubicacionUsuario.getLongitude()*1E6));
		mapView.getProjection().toPixels(g, po);
		
		// Mercator stretches the equator's scale by 1/cos(latitude).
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
		// setColor also sets alpha, so setAlpha has to come after it.
		p.setAlpha(15);

		//Punto Centro 
		canvas.drawPoint(po.x,po.y, p);
		canvas.drawCircle(po.x,po.y, 5, p);
	}
	
	//Dibujar las redes de los puntos en el mapa
	private void dibujarRedes(MapView mapView, Canvas canvas){
		//Relleno para los texto:
		Paint paintRelleno = new Paint();
		paintRelleno.setColor(mContext.getResources().getColor(R.color.AzulMuyClaro)); 
		paintRelleno.setAntiAlias(true);
		
		//Bordes
		Paint paintBorde = new Paint();
		paintBorde.setColor(mContext.getResources().getColor(R.color.AzulOscuro)); 
		paintBorde.setAntiAlias(true);
		paintBorde.setStyle(Paint.Style.STROKE); //Solo se traza, sin relleno
		// The stroke straddles the path, and the fill is painted over it afterwards, so only the
		// outer 2 px of the 4 remain visible.
		paintBorde.setStrokeWidth(4);
		
		// Texto Dentro de la burbuja************
		Paint paint = new Paint();
		paint.setARGB(255, 255, 255, 255);
		
		paint.setColor(mContext.getResources().getColor(R.color.AzulOscuro));
		paint.setAntiAlias(true);
		paint.setTextSize(20);

		//Medidas de la burbuja
		final int PADDING_Y = 5;
		final int RADIUS_BUBBLES = 5;
		final int DISTANCE_BUBBLE = 5;
		final int SIZE_SELECTOR_BUBBLE = 10;

		//Ahora estoy todo en espcio de pixeles:
		for(int i=0; i<mOverlays.size(); i++){
			Point p = new Point();
			mapView.getProjection().toPixels(mOverlays.get(i).getPoint(), p);
			

			int w = (int)paint.measureText(mOverlays.get(i).getTitle());
			// ascent is negative, so this gives the full line height.
			int h = (int)paint.descent() - (int)paint.ascent(); //Alto del texto
			// 7 px of margin on each side; for example, 100x24 text gives a 114x34 box.
			int wBox = w+14;
			int hBox = h+10;

			RectF boxRect = new RectF(0, 0, wBox, hBox);
			int offsetX = p.x - wBox/2;

			// The bubble's bottom sits DISTANCE_BUBBLE px above the top of the marker image.
			int offsetY = p.y - hBox - imagen.getIntrinsicHeight() - DISTANCE_BUBBLE;
			boxRect.offset(offsetX, offsetY);
			
			//Dibujar la figura
			Path pathBubble = new Path();
			//ROundRectangle => Redondear los rectangulos redondos.
			pathBubble.addRoundRect(boxRect,RADIUS_BUBBLES, RADIUS_BUBBLES, Path.Direction.CCW);

			//Dibujar la cola
			pathBubble.moveTo(wBox/2 + offsetX - SIZE_SELECTOR_BUBBLE/2,offsetY + hBox );
			// The tail is a 10 px wide, 10 px deep triangle hanging from the bottom centre of the
			// box.
			pathBubble.lineTo(wBox/2+ offsetX,offsetY + hBox + SIZE_SELECTOR_BUBBLE);
			pathBubble.lineTo(wBox/2+ offsetX + SIZE_SELECTOR_BUBBLE/2 ,offsetY + hBox );

			//Asi se pone el color dle borde de la figura:
			canvas.drawPath(pathBubble, paintBorde);
			//Pintarla 		
			canvas.drawPath(pathBubble, paintRelleno);
			//texto dentro de la figura
			canvas.drawText(mOverlays.get(i).getTitle(), p.x - (w/2)  ,p.y-paint.ascent() - imagen.getIntrinsicHeight() -hBox + PADDING_Y - DISTANCE_BUBBLE , paint);
		}
	}
	
	/**
	 * Rounds to 2 decimals, with halves rounding up; for example, 3.14159 gives 3.14.
	 */
	public double redondearDecimal(double decimal){
		int numeroDecimales = 2;
		return Math.round(decimal*Math.pow(10, numeroDecimales))/Math.pow(10, numeroDecimales);
	}
	
}
