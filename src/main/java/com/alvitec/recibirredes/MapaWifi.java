/*
 * Shows nearby Wi-Fi networks as markers on a map. The list comes from a local database when the
 * current fix lies inside a stored offline rectangle, and from an HTTP server otherwise. The
 * activity is its own LocationListener and keeps the latest fix in ubicacion. The refresh action
 * runs actualizar, which picks ObtenerRedesOffline or ObtenerRedes. Each task fills the shared
 * redes list (the online one also sets servidorExcedido) on a background thread, and its
 * onPostExecute then draws markers and shows a count or a dialog on the UI thread. onResume
 * applies saved preferences: map type, one-shot clearing, the offline rectangle with its info box,
 * and a random offer of the ad-free version.
 */
package com.alvitec.recibirredes;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvitec.MenuOpciones;
import com.alvitec.R;
import com.alvitec.Red;
import com.alvitec.bbddoffline.DBAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.markupartist.android.widget.ActionBar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapaWifi extends FragmentActivity implements LocationListener {

    /**
     * Search radius in kilometres, turned into degree spans before each query: 2 km / 111.132 km
     * per degree of latitude is about 0.018 degrees.
     */
    private double rangoEnKMetros = 2;
    /**
     * Sent unchanged as the accion query parameter of every server request built in enviarRecibir.
     */
    private String accion = "recibir";
    /**
     * True while the no-networks dialog is on screen, so a second search that also finds nothing
     * does not stack another copy; its button clears it.
     */
    private boolean dialogNoRedesCreado = false;
    /**
     * Set by enviarRecibir on an "Over Quota" reply and reset only at the start of gestionarRedes;
     * both tasks' onPostExecute read it to choose between markers and the server-exceeded dialog.
     */
    private boolean servidorExcedido = false;
    /**
     * Latest fix, written by onLocationChanged and by getCoordenadas; used as the search centre
     * and as the camera target in añadirRedes.
     */
    private Location ubicacion;
    /**
     * Result of the last search, assigned on a task's background thread and read in that task's
     * onPostExecute; stays null until a search assigns it.
     */
    private ArrayList<Red> redes;

    private ActionBar actionBar;

    private AdView adView;
    private AdRequest adRequest;

    private GoogleMap mapa;

    private LinearLayout cuadradoInfo;
    /**
     * Per-resume chance (20%) of showing the info box under a drawn offline rectangle even when
     * the mostrarCuadro preference is false.
     */
    private double probMostrarCuadroOffline = 0.2;

    /**
     * Per-resume chance (30%) of offering the ad-free version; Math.random returns values in [0,
     * 1), so the test in onResume passes about 3 times in 10.
     */
    private static double probComprarNoAds = 0.3;

    // Métodos

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.mapa_wifi);

        // Updates are registered only if the network provider is on at creation; if it is enabled
        // later, no updates arrive and getCoordenadas falls back to the last known location.
        if (ubicacionRedesActivada(this)) {
            LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Zero minimum time and distance, so every network fix reaches onLocationChanged.
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);

        // Emulators are registered as test devices, so ads loaded there are test ads.
        adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest);

        // Creacion de la actionbar
        crearActionBar();

        // Has to run here, before onResume, which calls methods on mapa without checking it.
        setUpMapIfNeeded();

        cuadradoInfo = (LinearLayout) findViewById(R.id.cuadradoInfo);
        cuadradoInfo.setVisibility(View.GONE);

        // Cancela todas las notificaciones
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted as soon as the map opens.
        mNotificationManager.cancelAll();

        // Obtenemos las redes si está seleccionada la opcion
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Searches right away only when the buscarAlInicio preference is true; it defaults to
        // false, so the user normally starts with the refresh action.
        if (sharedPreferences.getBoolean("buscarAlInicio", false)) actualizar();
    }

    /**
     * Fetches the map from the fragment only while mapa is null, so later calls keep the same
     * instance.
     */
    private void setUpMapIfNeeded() {
        // Comprobamos que no se haya creado ya el mapa
        if (mapa == null) {
            // Cogemos la instancia del mapa
            mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String tipoMapa = sharedPrefs.getString("tipoMapa", "Normal");

        String[] tipoMapaArray = getResources().getStringArray(R.array.tipoMapaValues);

        // Compares the saved value, ignoring case, with the first four entries of tipoMapaValues
        // in order normal, satellite, terrain, hybrid; a value that matches none of them falls
        // back to the normal type.
        if (tipoMapa.equalsIgnoreCase(tipoMapaArray[0])) mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else
            if (tipoMapa.equalsIgnoreCase(tipoMapaArray[1])) mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            else
                if (tipoMapa.equalsIgnoreCase(tipoMapaArray[2])) mapa.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                else
                    if (tipoMapa.equalsIgnoreCase(tipoMapaArray[3])) mapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    else
                        mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if (Math.random() <= probComprarNoAds) {
            crearDialogComprarVersionNoAds();
        }

        // -1 is the "not stored" default; the rectangle is drawn only when all four values are
        // present.
        float latitudCentralOffline = sharedPrefs.getFloat("latitudCentralOffline", -1);
        float longitudCentralOffline = sharedPrefs.getFloat("longitudCentralOffline", -1);
        float rangoLat = sharedPrefs.getFloat("rangoLat", -1);
        float rangoLon = sharedPrefs.getFloat("rangoLon", -1);

        // One-shot flag: it removes every marker and polygon once, then is written back as false
        // so later resumes keep what is drawn.
        if (sharedPrefs.getBoolean("borrarMapa", false)) {
            mapa.clear();

            // Editamos las preferencias para marcar borrarMapa to false
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("borrarMapa", false);
            // commit writes synchronously, so the flag is already false if onResume runs again
            // right away.
            editor.commit();
        }

        boolean pintarZonaOffline;
        if ((latitudCentralOffline != -1) && (longitudCentralOffline != -1) && (rangoLat != -1) && (rangoLon != -1)) {
            pintarZonaOffline = true;
        } else {
            pintarZonaOffline = false;
        }

        if (pintarZonaOffline) {
            // Half-spans around the centre, for example centre latitude 40.0 with rangoLat 0.1
            // gives north 40.1 and south 39.9; longitudes work the same way with rangoLon.
            double norte = latitudCentralOffline + rangoLat;
            double sur = latitudCentralOffline - rangoLat;
            double este = longitudCentralOffline + rangoLon;
            double oeste = longitudCentralOffline - rangoLon;
            // Corners go NE, NW, SW, SE, so the polygon closes into the rectangle without crossing
            // itself.
            PolygonOptions rectOptions = new PolygonOptions().add(new LatLng(norte, este), new LatLng(norte, oeste),
                    new LatLng(sur, oeste), new LatLng(sur, este));

            rectOptions.strokeColor(getResources().getColor(R.color.AzulClaro));
            rectOptions.strokeWidth(6);

            // addPolygon runs on every resume with a stored zone; only the borrarMapa path above
            // removes shapes drawn earlier.
            mapa.addPolygon(rectOptions);

            System.out.println(sharedPrefs.getBoolean("mostrarCuadro", false));

            // Shown when the preference asks for it or on the random chance; nothing here hides it
            // again, only cerrarCuadradoInfo does.
            if (sharedPrefs.getBoolean("mostrarCuadro", false)
                    || Math.random() < probMostrarCuadroOffline) {
                cuadradoInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Its View parameter matches the signature Android needs for a layout click handler; writing
     * mostrarCuadro as false leaves only the random chance able to show the box again.
     */
    public void cerrarCuadradoInfo(View v) {
        cuadradoInfo.setVisibility(View.GONE);

        // Editamos las preferencias para marcar mostrar cuadro to false
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("mostrarCuadro", false);
        editor.commit();
    }

    /**
     * Método que crea el Dialog de compra de la otra versión
     */
    private void crearDialogComprarVersionNoAds() {
        // Not cancelable, so the user must press one of its two buttons to dismiss it.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.noAdsVersion));
        alertDialog.setMessage(getResources().getString(R.string.funcNoDisponibleEnEstaVersionCaract));
        alertDialog.setIcon(getResources().getDrawable(R.drawable.icon));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.irGooglePlay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Creamos el Intent para obtener la versión no ads de
                        // Google Play
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.alvitec.noads"));
                        // The market URI opens the store listing of the ad-free package.
                        startActivity(marketIntent);
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.salir),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Método que busca las redes
     */
    private void actualizar() {

        // Cogemos las coordenadas locales que se encuentren en el sistema
        ubicacion = getCoordenadas(this);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // When nothing is stored, all four read -1 and the test below becomes latitude < -2 and
        // latitude > 0, which no fix meets, so the search goes online.
        float latitudCentralOffline = sharedPrefs.getFloat("latitudCentralOffline", -1);
        float longitudCentralOffline = sharedPrefs.getFloat("longitudCentralOffline", -1);
        float rangoLat = sharedPrefs.getFloat("rangoLat", -1);
        float rangoLon = sharedPrefs.getFloat("rangoLon", -1);

        // With the network provider off, only the settings dialog is shown and no search starts.
        if (!ubicacionRedesActivada(this)) {
            crearDialog(this);
        }
        else {
            // Sin ubicación ya se ha mostrado el aviso correspondiente
            if (ubicacion == null) {
                // getCoordenadas has already shown the no-location dialog for this case.
                return;
            }

            // Comprobamos que estamos dentro de la zona delimitada por offline
            if ((ubicacion.getLatitude() < (latitudCentralOffline + rangoLat))
                    && (ubicacion.getLatitude() > (latitudCentralOffline - rangoLat))
                    && (ubicacion.getLongitude() < (longitudCentralOffline + rangoLon))
                    && (ubicacion.getLongitude() > (longitudCentralOffline - rangoLon))) {

                // Reached only when the fix lies strictly inside the stored rectangle; a fix
                // exactly on an edge takes the online branch.
                showToast(getResources().getString(R.string.peticionOffline));

                // Obtenemos los rangos
                double rangoLat2 = rangoEnKMetros / 111.132;
                // The longitude span grows as the cosine of the stored centre latitude shrinks: at
                // 40 degrees, 2 / (111.32 × 0.766) is about 0.0235 degrees.
                double rangoLong2 = rangoEnKMetros
                        / (111.32 * Math.cos(Math.toRadians(latitudCentralOffline)));

                // The query box is centred on the current fix, not on the stored centre.
                ObtenerRedesOffline oro = new ObtenerRedesOffline(this, ubicacion.getLatitude(),
                        ubicacion.getLongitude(), rangoLat2, rangoLong2);

                oro.execute();

            }
            else {
                // Without an active network the no-connection dialog replaces the request.
                if (!isOnline()) {
                    crearDialogNoConexion();
                }
                else {
                    // A new task is built on each refresh because an AsyncTask instance can be
                    // executed only once.
                    ObtenerRedes or = new ObtenerRedes(this);
                    or.execute();
                }
            }
        }
    }

    /**
     * Comprueba si hay conexión de red.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Comprueba si la ubicación por redes está activada.
     */
    private boolean ubicacionRedesActivada(Context c) {
        // Only the network provider is checked; the GPS provider plays no part here.
        LocationManager locManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        return locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void crearActionBar() {
        // ActionBar
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        // Actions appear in this order: refresh, get networks, share, options.
        actionBar.setTitle("Free WiFi");
        actionBar.addAction(new RefreshAction());
        actionBar.addAction(new GetRedesAction());

        // The share intent is built once here, not each time the action is pressed.
        final ActionBar.Action shareAction = new ActionBar.IntentAction(this, createShareIntent(),
                R.drawable.icono_compartir);
        actionBar.addAction(shareAction);

        final ActionBar.Action optionsAction = new ActionBar.IntentAction(this, createOptionsIntent(),
                R.drawable.icono_opciones);
        actionBar.addAction(optionsAction);
    }

    /**
     * Creates an intent to kick the options activity.
     * 
     * @return The intent
     */
    private Intent createOptionsIntent() {
        Intent intent = new Intent();
        intent.setClass(this, MenuOpciones.class);

        return intent;
    }

    /**
     * Creates an intent to share the app.
     * 
     * @return The intent
     */
    private Intent createShareIntent() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The store link is appended after the localized share message.
        intent.putExtra(Intent.EXTRA_TEXT,
                getResources().getString(R.string.mensajeCompartir) + "   https://play.google.com/store/apps/details?id=");
        // Wrapping in a chooser lets the user pick the receiving app every time.
        return Intent.createChooser(intent, "Share");
    }

    /**
     * Runs on ObtenerRedes' background thread through obtenerRedesCercanas. It never returns null:
     * a quota reply, a rejected URL, a missing entity or a network error each yield an empty list,
     * and otherwise the parsed XML is returned.
     */
    private ArrayList<Red> enviarRecibir(double latitud, double longitud, double rangoLat,
            double rangoLong) {
        ArrayList<Red> redes = new ArrayList<Red>(0);

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();

        // Centre and half-spans are sent as decimal degrees produced by String.valueOf.
        String url = "http://map-backend.example/prueba_app_engine?accion=" + accion + "&latitud=" + String.valueOf(latitud)
                + "&longitud=" + String.valueOf(longitud) + "&diflatitud=" + String.valueOf(rangoLat) + "&diflongitud="
                + String.valueOf(rangoLong);

        try {
            // instantiate httpGet with url parameter
            HttpGet httpGet = new HttpGet(url);

            // print url on console for debugging purposes
            System.out.println(url);

            // instantiate a response object to catch incoming response
            HttpResponse response = httpClient.execute(httpGet, localContext);

            // obtain the response entity
            HttpEntity entity = response.getEntity();

            // A reply with no entity leaves the list empty.
            if (entity != null) {
                // instantiate another InputStream for conversion purposes
                InputStream instream = entity.getContent();

                // define sb stringBuffer to catch response and pass it to
                // String
                StringBuffer respStr = new StringBuffer();

                // toca leer...
                // The reply is UTF-8, so it is read as characters, not bytes.
                Reader lector = new InputStreamReader(instream, "UTF-8");
                // Reads one character at a time until read returns -1 at the end of the stream.
                int r;
                while ((r = lector.read()) != -1) {
                    respStr.append((char) r);
                }
                instream.close();

                String respuesta = respStr.toString();

                System.out.println(respuesta);

                // El servidor ha excedido su cuota
                if (respuesta.contains("Over Quota")) {
                    // Returns before parsing; servidorExcedido makes onPostExecute show the
                    // server-exceeded dialog instead of markers.
                    servidorExcedido = true;
                    return redes;
                }

                // El servidor no ha aceptado la URL
                if (respuesta.equalsIgnoreCase("URL no válida")) {
                    // Only a body equal to this text, ignoring case, counts as a rejection; the
                    // toast is shown and the list stays empty.
                    showToast(getResources().getString(R.string.urlNoValida));
                }
                else {
                    redes = XMLtoArray(respuesta);
                }
            }
        } catch (ClientProtocolException e) {
            // Each failure shows a toast through showToast, which posts to the UI thread, and
            // falls through to return the empty list.
            showToast(getResources().getString(R.string.errorContactarServidor));
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            showToast(getResources().getString(R.string.errorContactarServidor));
            e.printStackTrace();
        } catch (IOException e) {
            showToast(getResources().getString(R.string.errorContactarServidor));
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike; a new client is created for every call.
            httpClient.getConnectionManager().shutdown();
        }

        return redes;
    }

    /**
     * Turns the reply into Red objects. For example,
     * <red><name>A</name><latitude>1.5</latitude><longitude>2</longitude></red> yields one Red
     * named A at latitude 1.5 and longitude 2.
     */
    private ArrayList<Red> XMLtoArray(String respuesta) {
        ArrayList<Red> redesAux = new ArrayList<Red>(0);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            XmlPullParser parser;

            parser = factory.newPullParser();
            // The string is turned back into bytes, and a null encoding in setInput lets the
            // parser detect the encoding itself.
            InputStream in = new ByteArrayInputStream(respuesta.getBytes());
            parser.setInput(in, null);

            int eventType = parser.getEventType();

            // Child tags count only while the parser is inside a red element; name, latitude or
            // longitude tags elsewhere are ignored.
            boolean dentroDeRed = false;

            // Number of red elements seen so far, so index i - 1 is the one currently being
            // filled.
            int i = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();

                        // Tag names match ignoring case. nextText leaves the parser on the child's
                        // end tag, so the next() below continues after it; a coordinate that is
                        // not a number makes parseDouble throw NumberFormatException, which this
                        // method does not catch.
                        if (tagName.equalsIgnoreCase("red")) {
                            redesAux.add(new Red());
                            i++;
                            dentroDeRed = true;
                        }
                        else
                            if (tagName.equalsIgnoreCase("name") && dentroDeRed) redesAux.get(i - 1).setNombre(
                                    parser.nextText());
                            else
                                if (tagName.equalsIgnoreCase("longitude") && dentroDeRed) redesAux.get(i - 1)
                                        .setLongitud(Double.parseDouble(parser.nextText()));
                                else
                                    if (tagName.equalsIgnoreCase("latitude") && dentroDeRed) redesAux.get(i - 1)
                                            .setLatitud(Double.parseDouble(parser.nextText()));

                        break;

                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();

                        // Closing a red element ends field assignment until the next one opens.
                        if (tagName.equalsIgnoreCase("red")) dentroDeRed = false;

                        break;
                }

                eventType = parser.next();
            }
        } catch (IOException e) {
            // On a read or XML error the networks parsed so far are still returned, after the
            // toast.
            e.printStackTrace();
            showToast(getResources().getString(R.string.errorObtenerRedes));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.errorObtenerRedes));
        }

        return redesAux;
    }

    /**
     * Location-disabled dialog: the positive button opens the system location settings, the
     * negative one closes this activity, and it can't be dismissed any other way.
     */
    private void crearDialog(Context mContext) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle(getResources().getString(R.string.ubicDes));
        alertDialog.setMessage(getResources().getString(R.string.ubicDes2));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.activarUbicacion),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.salir),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Accept only closes the dialog and leaves the map open; salir closes the activity.
     */
    private void crearDialogNoConexion() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.noConexion));
        alertDialog.setMessage(getResources().getString(R.string.noConexion2));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.aceptar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.salir),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Safe to call from either thread, since it always posts the toast to the UI thread.
     */
    private void showToast(final String msg) {
        // ObtenerRedes calls it from its background thread, where a toast can't be made.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast error = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                error.show();
            }
        });
    }

    /**
     * Runs on the UI thread from onPostExecute. A null list is handled as a server-exceeded case;
     * otherwise markers are added on top of those already on the map.
     */
    private void añadirRedes() {
        if (redes != null) {
            System.out.println("Tamaño redes Aux " + redes.size());

            for (int i = 0; i < redes.size(); i++) {
                mapa.addMarker(new MarkerOptions()
                        .position(new LatLng(redes.get(i).getLatitud(), redes.get(i).getLongitud()))
                        .title(redes.get(i).getNombre()).icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.icono_mapa)));
            }
            // The camera centres on the user's fix at zoom 17, not on the networks, and relies on
            // ubicacion having been set before the search.
            LatLng latlong = new LatLng(ubicacion.getLatitude(), ubicacion.getLongitude());
            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, 17));
        }
        else {
            crearDialogServExced();
        }
    }

    /**
     * Prefers the fix from onLocationChanged and asks the network provider for its last known
     * location only when there is none, so the result may be old; it returns null after showing
     * the no-location dialog.
     */
    private Location getCoordenadas(Context c) {
        Location loc;

        if (ubicacion != null) {
            loc = ubicacion;
        }
        else {
            LocationManager locManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

            loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (loc == null) {
                crearDialogNoUbicacion();
            }
        }
        return loc;
    }

    /**
     * Informational only: its single button closes it.
     */
    private void crearDialogNoUbicacion() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setMessage(getResources().getString(R.string.ubicacionNoDisponible));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.aceptar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shown by the get-networks action instead of running a search; its store button opens the
     * same listing as the ad-free offer.
     */
    private void crearDialogObtenerRedesDelMapa() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.funcNoDisponibleEnEstaVersion));
        alertDialog.setMessage(getResources().getString(R.string.funcNoDisponibleEnEstaVersionCaract));
        alertDialog.setIcon(getResources().getDrawable(R.drawable.icon));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.irGooglePlay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Creamos el Intent para obtener la versión no ads de
                        // Google Play
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.alvitec.noads"));
                        startActivity(marketIntent);
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.salir),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shown when a search reports an exceeded quota or añadirRedes finds no list.
     */
    private void crearDialogServExced() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setMessage(getResources().getString(R.string.servExced));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.aceptar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate asked for location updates; they end with the screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /** Called when the activity changes the orientation (screen rotates) */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Setting the flag first keeps both tasks from opening a second copy while this one is
     * visible.
     */
    private void crearDialogNoRedes() {
        dialogNoRedesCreado = true;
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.noRedesEncontradas));
        alertDialog.setMessage(getResources().getString(R.string.noRedesEncontradas2));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.aceptar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialogNoRedesCreado = false;
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; no search starts until the next refresh.
        ubicacion = location;
    }

    /**
     * Required by LocationListener; provider changes are not acted on here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Refresh button in the action bar; every press runs the whole actualizar decision again.
     */
    private class RefreshAction extends ActionBar.AbstractAction {

        public RefreshAction() {
            super(R.drawable.refresh);
        }

        @Override
        public void performAction(View view) {
            actualizar();
        }
    }

    /**
     * Reads networks inside a latitude and longitude box from the local database on a background
     * thread and shows them in onPostExecute.
     */
    private class ObtenerRedesOffline extends AsyncTask<String, Void, Void> {

        private Context context;

        private double latitudNorte;
        private double latitudSur;
        private double longitudEste;
        private double longitudOeste;

        /**
         * Math.abs keeps the box well formed even for negative spans: latitude 40 with span 0.018
         * gives north 40.018 and south 39.982.
         */
        public ObtenerRedesOffline(Context c, double lat, double lon, double rangoLat,
                double rangoLon) {
            context = c;

            latitudNorte = lat + Math.abs(rangoLat);
            latitudSur = lat - Math.abs(rangoLat);
            longitudEste = lon + Math.abs(rangoLon);
            longitudOeste = lon - Math.abs(rangoLon);
        }

        @Override
        protected Void doInBackground(String... arg0) {
            Cursor cursor;
            try {
                // The adapter is opened and closed within this background call.
                DBAdapter dbHelper = new DBAdapter(MapaWifi.this);
                dbHelper.open();

                // Strict comparisons, so networks exactly on the box edge are left out.
                cursor = dbHelper.obtenerRedes("latitud<" + latitudNorte + " and latitud>" + latitudSur
                        + " and longitud>" + longitudOeste + " and longitud<" + longitudEste);

                System.out.println(cursor.getCount() + " redes obtenidas");

                // If anything above throws, the catch below leaves redes holding its previous
                // value.
                redes = cursorToArrayList(cursor, dbHelper);
                cursor.close();

                if (dbHelper != null) {
                    dbHelper.close();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * An empty cursor gives an empty list, because isAfterLast is already true after
         * moveToFirst.
         */
        private ArrayList<Red> cursorToArrayList(Cursor cursor, DBAdapter dbHelper) {
            ArrayList<Red> redesAux = new ArrayList<Red>(0);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Red aux = new Red();
                aux.setBSSID(cursor.getString(cursor.getColumnIndex("bssid")));
                aux.setLatitud(cursor.getDouble(cursor.getColumnIndex("latitud")));
                aux.setLongitud(cursor.getDouble(cursor.getColumnIndex("longitud")));
                aux.setNombre(cursor.getString(cursor.getColumnIndex("nombrered")));
                aux.setPrecision(cursor.getInt(cursor.getColumnIndex("precision")));

                System.out.println("llega");

                System.out.println("latitud=" + aux.getLatitud());
                System.out.println("longitud=" + aux.getLongitud());

                redesAux.add(aux);

                cursor.moveToNext();
            }
            return redesAux;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query; onPostExecute hides the progress bar again.
            actionBar.setTitle(context.getResources().getString(R.string.obteniendoRedes));
            actionBar.setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {

            actionBar.setProgressBarVisibility(View.GONE);
            actionBar.setTitle(context.getResources().getString(R.string.app_name));

            // Results are shown only while this activity is the root of its task.
            if (isTaskRoot()) {
                // This task never changes the flag, so it reflects the last online search.
                if (!servidorExcedido) {
                    añadirRedes();
                    actionBar.setProgressBarVisibility(View.GONE);
                    actionBar.setTitle(context.getResources().getString(R.string.app_name));
                    if (redes != null) {
                        if (redes.size() > 0) {
                            showToast(redes.size() + " "
                                    + context.getResources().getString(R.string.redesEncontradas));
                        }
                        else
                            if ((redes.size() == 0) && (!dialogNoRedesCreado)) {
                                // Zero results open the no-networks dialog unless one is already
                                // on screen.
                                crearDialogNoRedes();
                            }
                    }
                }
                else {
                    actionBar.setProgressBarVisibility(View.GONE);
                    actionBar.setTitle(context.getResources().getString(R.string.app_name));
                    crearDialogServExced();
                }
            }
        }
    }

    /**
     * Online search: the request runs in doInBackground, and onPostExecute draws the result or
     * shows the quota dialog.
     */
    private class ObtenerRedes extends AsyncTask<String, Void, Void> {
        private Context context;

        public ObtenerRedes(Context c) {
            context = c;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                // Any exception, for example a NumberFormatException from XMLtoArray, is only
                // printed, and redes keeps its previous value.
                gestionarRedes(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            actionBar.setTitle(context.getResources().getString(R.string.obteniendoRedes));
            actionBar.setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            actionBar.setProgressBarVisibility(View.GONE);
            // Same rule as the offline task: nothing is shown unless this activity is the task
            // root.
            if (isTaskRoot()) {
                if (!servidorExcedido) {
                    añadirRedes();
                    actionBar.setProgressBarVisibility(View.GONE);
                    actionBar.setTitle(context.getResources().getString(R.string.app_name));
                    if (redes != null) {
                        if (redes.size() > 0) {
                            showToast(redes.size() + " "
                                    + context.getResources().getString(R.string.redesEncontradas));
                        }
                        else
                            if ((redes.size() == 0) && (!dialogNoRedesCreado)) {
                                crearDialogNoRedes();
                            }
                    }
                }
                else {
                    actionBar.setProgressBarVisibility(View.GONE);
                    actionBar.setTitle(context.getResources().getString(R.string.app_name));
                    crearDialogServExced();
                }
            }
        }

        /**
         * Resets servidorExcedido before the request, so only a new quota reply makes it true;
         * with no fix, redes is left as it was.
         */
        private void gestionarRedes(Context c) {
            ubicacion = getCoordenadas(c);

            servidorExcedido = false;

            if (ubicacion != null) {
                System.out.println("Entramossss");
                Log.e("asdf", "Llegamosss");
                redes = obtenerRedesCercanas(ubicacion);
            }
        }

        private ArrayList<Red> obtenerRedesCercanas(Location ubicacion) {
            double latitud = ubicacion.getLatitude();
            double longitud = ubicacion.getLongitude();

            // Same degree conversion as the offline branch, but scaled by the current latitude.
            double rangoLat = rangoEnKMetros / 111.132;
            double rangoLong = rangoEnKMetros / (111.32 * Math.cos(Math.toRadians(latitud)));

            return enviarRecibir(latitud, longitud, rangoLat, rangoLong);
        }

    }

    /**
     * Get-networks button in the action bar; it only opens the dialog offering the other version.
     */
    private class GetRedesAction extends ActionBar.AbstractAction {

        public GetRedesAction() {
            super(R.drawable.location_found);
        }

        @Override
        public void performAction(View view) {
            crearDialogObtenerRedesDelMapa();
        }
    }
}
