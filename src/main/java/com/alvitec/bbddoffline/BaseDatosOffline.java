/*
 * Lets the user choose a square area of a map and downloads the networks inside it into a local
 * SQLite table for offline use. onCreate sizes four border frames so that a fixed square sits in
 * the middle of the screen. Every touch on the map measures that square in degrees through
 * zonaCorrecta, which colours the border and lets the accept button be clicked only while both
 * spans are under maxDifCoord. Accepting takes the map centre and half of each span, asks for
 * confirmation when a zone is already stored, and runs ObtenerRedes. ObtenerRedes fetches XML over
 * HTTP in the background, parses it into Red objects, replaces the table contents and saves the
 * new zone in shared preferences, where onCreate finds it to draw the outline overlay.
 */
package com.alvitec.bbddoffline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvitec.R;
import com.alvitec.Red;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BaseDatosOffline extends MapActivity implements View.OnTouchListener{
	private MapView mapView;
	
	private Button aceptar;
	private FrameLayout zonaDemasiadoLejos;
	
	/**
	 * Latitude and longitude spans of the central square in degrees, as last measured by
	 * zonaCorrecta; obtenerRedes halves them to get the ranges it sends.
	 */
	private double difLatitud;
	private double difLongitud;
	
	/**
	 * Upper bound in degrees for each span; a square whose span reaches this value on either axis
	 * is rejected.
	 */
	private double maxDifCoord = 0.6;
	
	private FrameLayout flCentral;
	/**
	 * Pixel edges of the central square within the window, set once by establecerLayouts and
	 * turned into map coordinates by zonaCorrecta on every check.
	 */
	private int pixelsArriba;
	private int pixelsAbajo;
	private int pixelsIzq;
	private int pixelsDer;
	/**
	 * Width in pixels of the left and right border frames; the square's side is the display width
	 * minus twice this value.
	 */
	private int margenes = 24;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapa_bbdd_offline);
		
		zonaDemasiadoLejos = (FrameLayout)findViewById(R.id.mensageZonaDemasiadoLejos);
		// Stays hidden until zonaCorrecta finds the square too large.
		zonaDemasiadoLejos.setVisibility(FrameLayout.GONE);
		
		aceptar = (Button)findViewById(R.id.aceptar);
		
		// Must run before zonaCorrecta, because zonaCorrecta reads the pixel bounds that this call
		// sets.
		establecerLayouts();
		
		mapView = (MapView)findViewById(R.id.mapview2);
		
		// Each touch checks the square's size again; onTouch returns false, so the map still
		// receives the event and can pan and zoom.
		mapView.setOnTouchListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		mapView.setSatellite(false);
		
		// The stored zone, as insertarBBDD saved it, is outlined on the map.
		float latitudCentralOffline = prefs.getFloat("latitudCentralOffline", -1);
		float longitudCentralOffline = prefs.getFloat("longitudCentralOffline", -1);
		float rangoLat = prefs.getFloat("rangoLat", -1);
		float rangoLon = prefs.getFloat("rangoLon", -1);
		// -1 is the default for a missing value, so the outline is drawn only when all four values
		// have been stored.
		if(latitudCentralOffline != -1 && longitudCentralOffline != -1 && rangoLat != -1 && rangoLon != -1)
			mapView.getOverlays().add(new OverlayZonaOffline(this, latitudCentralOffline, longitudCentralOffline, rangoLat, rangoLon));
		
		// Sets the first spans and the first border colour before the user touches the map.
		zonaCorrecta();
	}

	private void establecerLayouts(){

		flCentral = (FrameLayout) findViewById(R.id.frameLayoutCentral);
		FrameLayout flArriba = (FrameLayout) findViewById(R.id.frameLayoutArriba);
		FrameLayout flAbajo = (FrameLayout) findViewById(R.id.frameLayoutAbajo);
		FrameLayout flIzq = (FrameLayout) findViewById(R.id.frameLayoutIzq);
		FrameLayout flDer = (FrameLayout) findViewById(R.id.frameLayoutDer);

		Display display = getWindowManager().getDefaultDisplay(); 
		// The square's side, for example 480 - 24*2 = 432 on a display 480 pixels wide.
		int width = display.getWidth() - margenes*2;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
		flCentral.setLayoutParams(lp);

		// The top and bottom frames split the leftover height equally: with an 800-pixel display
		// and a 432 side, each is (800-432)/2 = 184.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (display.getHeight() - width)/2);
		flArriba.setLayoutParams(lp2);
		flAbajo.setLayoutParams(lp2);

		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(margenes, LinearLayout.LayoutParams.MATCH_PARENT);
		flIzq.setLayoutParams(lp3);
		flDer.setLayoutParams(lp3);

		// Pixel bounds of the central selection square
		pixelsArriba = lp2.height;
		// With the numbers above, the edges are top 184, bottom 184+432 = 616, left 24 and right
		// 24+432 = 456.
		pixelsAbajo = lp2.height + lp.height;
		pixelsIzq = margenes;
		pixelsDer = margenes + lp.width;
	}
	
	/**
	 * Asks for confirmation only when all four zone values are stored, because a new download
	 * replaces the stored networks; otherwise it starts the download directly.
	 */
	public void aceptar(View v){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		float latitudCentralOffline = prefs.getFloat("latitudCentralOffline", -1);
		float longitudCentralOffline = prefs.getFloat("longitudCentralOffline", -1);
		float rangoLat = prefs.getFloat("rangoLat", -1);
		float rangoLon = prefs.getFloat("rangoLon", -1);
		
		if(latitudCentralOffline != -1 && longitudCentralOffline != -1 && rangoLat != -1 && rangoLon != -1)
			crearDialogConfirmar();
		else
			obtenerRedes();
	}
	
	/**
	 * Shows a dialog that cannot be dismissed by tapping outside it, so the user must pick a
	 * button; only the positive button goes on to obtenerRedes.
	 */
	private void crearDialogConfirmar(){
		AlertDialog alertDialog = new AlertDialog.Builder(BaseDatosOffline.this).create();
		alertDialog.setMessage(getResources().getString(R.string.confirmarBBDD));
		alertDialog.setIcon(getResources().getDrawable(R.drawable.icon));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						obtenerRedes();
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getResources().getString(R.string.salir), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	private void obtenerRedes(){
		// The request covers the map centre plus or minus half of each span; for example, a
		// latitude span of 0.4 degrees sends a range of 0.2.
		GeoPoint centro = mapView.getMapCenter();
		double lat = centro.getLatitudeE6() / 1E6;
		double lon = centro.getLongitudeE6() / 1E6;

		double rangoLat = difLatitud/2;
		double rangoLong = difLongitud/2;

		// The connectivity check comes before ObtenerRedes is built, because its constructor
		// already shows the progress dialog.
		if(!isOnline())
			crearDialogNoConexion();
		else{
			ObtenerRedes or = new ObtenerRedes(this, lat, lon, rangoLat, rangoLong);
			or.execute();
		}
	}
	
	private void crearDialogNoConexion(){
		AlertDialog alertDialog = new AlertDialog.Builder(BaseDatosOffline.this).create();
		alertDialog.setTitle(getResources().getString(R.string.noConexion));
		alertDialog.setMessage(getResources().getString(R.string.noConexion2));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	/**
	 * Runs the download off the UI thread. The constructor shows a progress dialog on the calling
	 * thread, and onPostExecute dismisses it once it has chosen the result dialog. The error and
	 * servidorExcedido flags are set in doInBackground and read in onPostExecute.
	 */
	private class ObtenerRedes extends AsyncTask<String, Void, Void>{
		private boolean error = false;
		/**
		 * Set when the reply text contains the quota marker; onPostExecute checks it before the
		 * error flag.
		 */
		private boolean servidorExcedido;

		/**
		 * Stays null if doInBackground caught an exception; in that case the error flag decides
		 * which dialog is shown.
		 */
		private ArrayList<Red> redes;

		private Context context;
		
		private double latitud;
		private double longitud;
		private double rangoLat;
		private double rangoLon;

		private ProgressDialog mProgressDialog;

		public ObtenerRedes(Context c, double latitud, double longitud, double rangoLat, double rangoLon){
			context = c;
			this.latitud = latitud;
			this.longitud = longitud;
			this.rangoLat = rangoLat;
			this.rangoLon = rangoLon;
			
			mProgressDialog = new ProgressDialog(c);
			mProgressDialog.setMessage(getResources().getString(R.string.obteniendoRedes));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(String... arg0) {
			try {
				redes = enviarRecibir(latitud, longitud, rangoLat, rangoLon);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				error = true;
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				error = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Priority order: quota exceeded, then error, then an empty or non-empty list; only a
			// non-empty list reaches insertarBBDD.
			if(servidorExcedido){
				crearDialogServExced();
			}
			else if(error){
				crearDialogError();
			}else{
				if(redes != null){
					if(redes.size() == 0) crearDialogNoRedes();
					else if(redes.size() > 0) insertarBBDD();
				}
			}
			// The progress dialog is closed after the result dialog has been shown.
			mProgressDialog.dismiss();
		}

		private void crearDialogNoRedes(){
			AlertDialog alertDialog = new AlertDialog.Builder(BaseDatosOffline.this).create();
			alertDialog.setTitle(context.getResources().getString(R.string.noRedesEncontradas));
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
		
		private void crearDialogRedes(int numeroRedes){
			AlertDialog alertDialog = new AlertDialog.Builder(BaseDatosOffline.this).create();
			alertDialog.setTitle(numeroRedes + " " + context.getResources().getString(R.string.redesinsertadasBBDD));
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();
		}

		/**
		 * Sends a single GET request with the centre and half-spans as query parameters and reads
		 * the whole body. It returns an empty list when the response has no entity or when the
		 * body contains the quota marker; the second case also sets servidorExcedido.
		 */
		private ArrayList<Red> enviarRecibir (double latitud, double longitud, double rangoLat, 
				double rangoLong) 
				throws IllegalStateException, IOException, XmlPullParserException{
			ArrayList<Red> redes = new ArrayList<Red>(0);


			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();

			String url = 	"http://servidor-redes.example/prueba_app_engine?accion=recibir"+
					"&latitud="+String.valueOf(latitud)+
					"&longitud="+String.valueOf(longitud)+
					"&diflatitud="+String.valueOf(rangoLat)+
					"&diflongitud="+String.valueOf(rangoLong);

			HttpGet httpGet = new HttpGet(url);

			System.out.println(url);

			HttpResponse response = httpClient.execute(httpGet, localContext);

			HttpEntity entity = response.getEntity();
			InputStream instream;
			StringBuffer respStr;
			String respuesta;

			if (entity != null) {
				
				instream = entity.getContent();

				respStr = new StringBuffer();
				int r;

				// The reply is UTF-8, so it is read as characters, not bytes.
				Reader lector = new InputStreamReader(instream, "UTF-8");
				// Reads one character at a time until the reader returns -1 at the end of the
				// stream.
				while ((r = lector.read()) != -1 ){
					respStr.append((char)r);
				}
				instream.close();

				respuesta = respStr.toString();

				if(!respuesta.contains("Over Quota")){
					redes = XMLtoArray(respuesta);
				}else{
					servidorExcedido = true;
				}
			}
			// Releases the client's connections after the body has been handled.
			httpClient.getConnectionManager().shutdown();
			return redes;
		}

		/**
		 * Walks the parser events and starts a new Red at each red start tag. Name, latitude and
		 * longitude child elements found inside it fill that Red. The counter i holds the number
		 * of red elements seen, so i-1 is the index of the current one. For example,
		 * <red><name>A</name><latitude>40.1</latitude></red> gives one Red named A at latitude
		 * 40.1, and i ends at 1.
		 */
		private ArrayList<Red> XMLtoArray(String respuesta) throws XmlPullParserException, IOException{

			ArrayList<Red> redesAux = new ArrayList<Red>(0);

			XmlPullParserFactory pullParserFactory 	= XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			InputStream in = new ByteArrayInputStream(respuesta.getBytes());

			// A null encoding leaves the parser to work out the encoding from the input.
			parser.setInput(in, null);

			int eventType = parser.getEventType(); 
			String tagName;
			boolean dentroDeRed = false;

			int i = 0;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{

				switch (eventType) 
				{	
				case XmlPullParser.START_TAG:

					tagName = parser.getName();

					if(tagName.equalsIgnoreCase("red"))
					{
						redesAux.add(new Red());
						i++;
						dentroDeRed = true;
					}
					else if(tagName.equalsIgnoreCase("name") && dentroDeRed)
					{
						// nextText returns the element's text and moves the parser to its end tag,
						// so the following next() continues after that element.
						redesAux.get(i-1).setNombre(parser.nextText());
					}
					else if(tagName.equalsIgnoreCase("latitude") && dentroDeRed)
					{
						redesAux.get(i-1).setLatitud(Double.parseDouble(parser.nextText()));
					}
					else if(tagName.equalsIgnoreCase("longitude") && dentroDeRed)
					{
						redesAux.get(i-1).setLongitud(Double.parseDouble(parser.nextText()));
					}
					break;

				case XmlPullParser.END_TAG:
					if(parser.getName().equalsIgnoreCase("red"))
					{
						// Clearing the flag means that name, latitude and longitude tags outside
						// any red element are ignored.
						dentroDeRed = false;
					}
					break;
				}

				eventType = parser.next(); 
			}

			return redesAux;
		}
		
		private void crearDialogServExced(){
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(context.getResources().getString(R.string.servExced));
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
		
		private void crearDialogError(){
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(context.getResources().getString(R.string.errorObtenerRedes) + "\n" 
					+ context.getResources().getString(R.string.selecMasPequena));
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
		
		/**
		 * Replaces the table contents with the downloaded list and counts the rows saved. It then
		 * stores the zone's centre and half-spans as floats, so that onCreate and aceptar can find
		 * them later.
		 */
		private void insertarBBDD(){
			DBAdapter dbHelper = new DBAdapter(BaseDatosOffline.this);
			dbHelper.open();
			// Deleting first means the table keeps only this download's networks and none from
			// earlier downloads.
			dbHelper.borrarTodo();
			int insertadas = 0;
			for(int i = 0; i < redes.size(); i++){
				// SQLiteDatabase.insert returns -1 when a row fails, for example when a not-null
				// column receives null; such rows are not counted.
				if(dbHelper.insertar(redes.get(i).getBSSID(), redes.get(i).getNombre(), redes.get(i).getLatitud(), redes.get(i).getLongitud(), redes.get(i).getPrecision()) != -1)
					insertadas++;
			}
			System.out.println("Redes insertadas " + insertadas);
			crearDialogRedes(insertadas);
			if(dbHelper != null) dbHelper.close();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseDatosOffline.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("latitudCentralOffline", (float) latitud);
			editor.putFloat("longitudCentralOffline", (float) longitud);
			editor.putFloat("rangoLat", (float) rangoLat);
			editor.putFloat("rangoLon", (float) rangoLon);
			editor.putBoolean("mostrarCuadro", true);
			editor.putBoolean("borrarMapa", true);
			// commit writes the preferences synchronously before the method returns.
			editor.commit();
		}

	}
	
	/**
	 * Returns true only when there is an active network that is connected or connecting; when
	 * there is no active network, it returns false.
	 */
	private boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		zonaCorrecta();
		return false;
	}
	
	/**
	 * Converts the square's top-left and bottom-right pixels into map points and takes the
	 * absolute difference of their microdegree values, divided by 1E6. For example, latitudes of
	 * 40300000 and 39900000 give 0.4 degrees, which is under 0.6, so that axis passes.
	 */
	private boolean zonaCorrecta(){
		Projection proj = mapView.getProjection();
		GeoPoint gpointArribaIzq = proj.fromPixels(pixelsIzq, pixelsArriba);
		GeoPoint gpointAbajoDer = proj.fromPixels(pixelsDer, pixelsAbajo);

		difLatitud = Math.abs(gpointArribaIzq.getLatitudeE6() - gpointAbajoDer.getLatitudeE6());
		difLatitud /= 1E6;
		difLongitud = Math.abs(gpointArribaIzq.getLongitudeE6() - gpointAbajoDer.getLongitudeE6());
		difLongitud /= 1E6;

		boolean zonaCorrecta;
		if(difLatitud < maxDifCoord && difLongitud < maxDifCoord) zonaCorrecta = true;
		else zonaCorrecta = false;

		cambiarColor(zonaCorrecta);

		return zonaCorrecta;
	}

	/**
	 * Colours the four border frames blue or red and, together with the colour, shows or hides the
	 * too-far message and switches whether the accept button can be clicked.
	 */
	private void cambiarColor(boolean correcta){
		FrameLayout color1 = (FrameLayout)findViewById(R.id.color1);
		FrameLayout color2 = (FrameLayout)findViewById(R.id.color2);
		FrameLayout color3 = (FrameLayout)findViewById(R.id.color3);
		FrameLayout color4 = (FrameLayout)findViewById(R.id.color4);

		int color;

		if(correcta){
			color = getResources().getColor(R.color.AzulOK);
			zonaDemasiadoLejos.setVisibility(FrameLayout.GONE);
			aceptar.setClickable(true);
		}else{
			color = getResources().getColor(R.color.RojoError);
			zonaDemasiadoLejos.setVisibility(FrameLayout.VISIBLE);
			aceptar.setClickable(false);
		}

		color1.setBackgroundColor(color);
		color2.setBackgroundColor(color);
		color3.setBackgroundColor(color);
		color4.setBackgroundColor(color);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void showToast(String msg){
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

}
