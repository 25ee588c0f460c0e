/*
 * Drives MapaWifi, the screen built on a SupportMapFragment, through its action bar buttons and
 * lifecycle. Before each test, the waitable executor is installed, a ServidorRedes server with the
 * REDES data is started and a known network location is set. The activity is then built. Refresh
 * work runs in the background and is completed with esperar before markers, toasts and dialogs are
 * read. Tests cover remote and offline SQLite lookups, failures of location, connection and
 * server, XML parsing of the reply, the map type preference, drawing of the saved zone, the other
 * bar actions, and removal of the location listener on close.
 */
package com.alvitec.recibirredes;

import static com.alvitec.Pruebas.esperar;
import static com.alvitec.Pruebas.localizador;
import static com.alvitec.Pruebas.responder;
import static com.alvitec.Pruebas.situar;
import static com.alvitec.Pruebas.tareasEnFondo;
import static com.alvitec.Pruebas.ubicacion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.alvitec.MenuOpciones;
import com.alvitec.R;
import com.alvitec.bbddoffline.DBAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorRedes;

@RunWith(RobolectricTestRunner.class)
public class MapaWifiTest {

    /**
     * These are child indices in the action bar; pulsar clicks the child at the given index.
     */
    private static final int REFRESCAR = 2, OBTENER_REDES = 3, COMPARTIR = 4, OPCIONES = 5;

    private HttpServer servidor;
    private Context context;
    private SharedPreferences prefs;
    private ActivityController<MapaWifi> controlador;
    private MapaWifi mapaWifi;

    @Before
    public void preparar() throws Exception {
        tareasEnFondo();
        // Started for every test; tests that need another reply, or no server, stop and replace
        // it.
        servidor = ServidorRedes.iniciar(ServidorRedes.REDES);
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        situar(ubicacion(40.4168, -3.7038));
    }

    @After
    public void parar() {
        if (servidor != null) servidor.stop(0);
    }

    private void abrir() {
        // The controller is kept so tests can later drive pause, resume, stop and destroy.
        controlador = Robolectric.buildActivity(MapaWifi.class).setup();
        mapaWifi = controlador.get();
    }

    private GoogleMap mapa() {
        // The returned map records markers (as MarkerOptions), polygons, camera and map type for
        // the assertions.
        return ((SupportMapFragment) mapaWifi.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private void pulsar(int accion) {
        ((ViewGroup) mapaWifi.findViewById(R.id.actionbar)).getChildAt(accion).performClick();
    }

    private List<String> marcadores() {
        List<String> nombres = new ArrayList<String>();
        // Collects marker titles in the order they were added.
        for (MarkerOptions marcador : mapa().getMarkers()) nombres.add(marcador.getTitle());
        return nombres;
    }

    private String texto(int id) {
        return context.getString(id);
    }

    private CharSequence mensajeDialogo() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void refrescarMuestraLasRedesCercanas() throws Exception {
        abrir();
        pulsar(REFRESCAR);
        // The lookup runs on the background executor, so nothing is on the map until esperar.
        esperar();

        // All three REDES networks appear, in this order.
        assertEquals(List.of("Café Sol", "Biblioteca Municipal", "Plaza Mayor Libre"), marcadores());
        assertEquals(40.4169, mapa().getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.icono_mapa, mapa().getMarkers().get(0).getIcon().resourceId);
        // The camera is centred on the user's location, not on the networks.
        assertEquals(40.4168, mapa().getCamera().target.latitude, 1e-9);
        assertEquals(-3.7038, mapa().getCamera().target.longitude, 1e-9);
        // The toast shows the count, a space, then the localized suffix.
        assertEquals("3 " + texto(R.string.redesEncontradas), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinRedesEnLaZonaMuestraElDialogo() throws Exception {
        // A location far from every REDES network gives no markers and a dialog instead of a
        // toast.
        situar(ubicacion(10, 10));
        abrir();
        pulsar(REFRESCAR);
        esperar();

        assertTrue(marcadores().isEmpty());
        assertEquals(texto(R.string.noRedesEncontradas2), mensajeDialogo());
    }

    @Test
    public void dentroDeLaZonaGuardadaBuscaEnSQLite() throws Exception {
        // A saved zone of 40.3–40.5 and -3.8 to -3.6 contains the user's location, so the lookup
        // reads SQLite instead of the server.
        prefs.edit().putFloat("latitudCentralOffline", 40.4f).putFloat("longitudCentralOffline", -3.7f)
                .putFloat("rangoLat", 0.1f).putFloat("rangoLon", 0.1f).commit();
        DBAdapter db = new DBAdapter(context).open();
        db.insertar("00:11", "Guardada", 40.4170, -3.7040, 10);
        // This row is inside the zone but about 0.063° north of the user, outside the search
        // radius, so it is not returned.
        db.insertar("00:22", "Fuera del radio", 40.4800, -3.7040, 10);
        db.close();

        abrir();
        pulsar(REFRESCAR);
        esperar();

        // showedToast matches any toast shown, since the offline notice comes before the count
        // toast.
        assertTrue(ShadowToast.showedToast(texto(R.string.peticionOffline)));
        assertEquals(List.of("Guardada"), marcadores());
        assertEquals("1 " + texto(R.string.redesEncontradas), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinUbicacionPorRedesOfreceActivarlaOSalir() throws Exception {
        // With the network provider off, refresh asks whether to enable it.
        localizador().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        abrir();

        pulsar(REFRESCAR);
        assertEquals(texto(R.string.ubicDes2), mensajeDialogo());
        // The positive answer opens the location source settings; the negative answer, on a second
        // refresh, finishes the activity.
        responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mapaWifi).getNextStartedActivity().getAction());

        pulsar(REFRESCAR);
        responder(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(mapaWifi.isFinishing());
    }

    @Test
    public void sinUbicacionConocidaOSinConexionAvisa() throws Exception {
        // With no last known location, refresh shows ubicacionNoDisponible at once, with no
        // background task.
        situar(null);
        abrir();
        pulsar(REFRESCAR);
        assertEquals(texto(R.string.ubicacionNoDisponible), mensajeDialogo());

        situar(ubicacion(40.4168, -3.7038));
        // With a location but no active network, the no-connection dialog appears instead.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pulsar(REFRESCAR);
        assertEquals(texto(R.string.noConexion2), mensajeDialogo());
    }

    @Test
    public void servidorInalcanzableAvisaConUnToast() throws Exception {
        // Setting the field to null leaves nothing to answer the request and stops parar from
        // stopping the server again.
        servidor.stop(0);
        servidor = null;
        abrir();
        pulsar(REFRESCAR);
        esperar();

        assertEquals(texto(R.string.errorContactarServidor), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buscarAlInicioBuscaAlAbrir() throws Exception {
        // With buscarAlInicio set, the search starts during setup, so esperar alone completes it.
        prefs.edit().putBoolean("buscarAlInicio", true).commit();
        abrir();
        esperar();

        assertEquals(3, marcadores().size());
    }

    @Test
    public void elTipoDeMapaSigueLaPreferencia() {
        abrir();
        String[] valores = context.getResources().getStringArray(R.array.tipoMapaValues);
        int[] tipos = { GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN,
                GoogleMap.MAP_TYPE_HYBRID };
        // Indices 0 to 3 map in order to normal, satellite, terrain and hybrid. Each pause and
        // resume must apply the newly stored value.
        for (int i = 3; i >= 0; i--) {
            prefs.edit().putString("tipoMapa", valores[i]).commit();
            controlador.pause().resume();
            assertEquals(tipos[i], mapa().getMapType());
        }
    }

    @Test
    public void laZonaGuardadaSeDibujaYSuCuadroSeCierra() {
        // A centre of 40.4,-3.7 with 0.1° of latitude and 0.2° of longitude each way puts the
        // first point at latitude 40.5 and the second at longitude -3.9.
        prefs.edit().putFloat("latitudCentralOffline", 40.4f).putFloat("longitudCentralOffline", -3.7f)
                .putFloat("rangoLat", 0.1f).putFloat("rangoLon", 0.2f).putBoolean("mostrarCuadro", true).commit();
        abrir();

        assertEquals(1, mapa().getPolygons().size());
        assertEquals(40.5, mapa().getPolygons().get(0).getPoints().get(0).latitude, 1e-6);
        assertEquals(-3.9, mapa().getPolygons().get(0).getPoints().get(1).longitude, 1e-6);
        assertEquals(context.getResources().getColor(R.color.AzulClaro), mapa().getPolygons().get(0).getStrokeColor());
        assertEquals(6, mapa().getPolygons().get(0).getStrokeWidth(), 0);
        View cuadro = mapaWifi.findViewById(R.id.cuadradoInfo);
        assertEquals(View.VISIBLE, cuadro.getVisibility());

        ((ViewGroup) cuadro).getChildAt(1).performClick();
        assertEquals(View.GONE, cuadro.getVisibility());
        assertFalse(prefs.getBoolean("mostrarCuadro", true));

        // A plain resume adds another polygon, giving 2. With borrarMapa set, the map is cleared
        // and redrawn with 1. The next resume gives 2 again, so the flag acts only once.
        controlador.pause().resume();
        assertEquals(2, mapa().getPolygons().size());
        prefs.edit().putBoolean("borrarMapa", true).commit();
        controlador.pause().resume();
        assertEquals(1, mapa().getPolygons().size());
        controlador.pause().resume();
        assertEquals(2, mapa().getPolygons().size());
    }

    @Test
    public void lasAccionesDeLaBarra() {
        abrir();
        pulsar(OBTENER_REDES);
        // This action is unavailable in this version; the dialog's positive button opens a market
        // details intent.
        assertEquals(texto(R.string.funcNoDisponibleEnEstaVersion),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.alvitec.noads",
                shadowOf(mapaWifi).getNextStartedActivity().getDataString());

        pulsar(COMPARTIR);
        // Sharing wraps a text intent in a chooser; the inner intent's text must start with
        // mensajeCompartir.
        Intent selector = shadowOf(mapaWifi).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent compartir = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT).startsWith(texto(R.string.mensajeCompartir)));

        pulsar(OPCIONES);
        assertEquals(MenuOpciones.class.getName(),
                shadowOf(mapaWifi).getNextStartedActivity().getComponent().getClassName());
    }

    /** The networks server answers every request with this reply, in UTF-8. */
    private void servidorQueResponde(final String respuesta) throws IOException {
        // Replaces the REDES server with one bound to loopback port 80; the tests rely on the
        // screen's request reaching that port.
        servidor.stop(0);
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        servidor.createContext("/", new HttpHandler() {
            public void handle(HttpExchange peticion) throws IOException {
                // The length is counted in bytes, not characters, so replies with accented letters
                // get a correct Content-Length.
                byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
                peticion.sendResponseHeaders(200, bytes.length);
                peticion.getResponseBody().write(bytes);
                peticion.close();
            }
        });
        servidor.start();
    }

    @Test
    public void laRespuestaSoloSeLeeDentroDeCadaRedYSinMayusculas() throws Exception {
        // Tag names vary in case, and a name and a latitude appear outside RED. Only the network
        // inside RED may become a marker, with its coordinates.
        servidorQueResponde("<REDES><name>Fuera</name><RED><NAME>Dentro</NAME><Latitude>40.4169</Latitude>"
                + "<LONGITUDE>-3.7035</LONGITUDE></RED><latitude>1</latitude></REDES>");
        abrir();
        pulsar(REFRESCAR);
        esperar();

        assertEquals(List.of("Dentro"), marcadores());
        assertEquals(40.4169, mapa().getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-3.7035, mapa().getMarkers().get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void laUrlNoValidaDelServidorSeAvisa() throws Exception {
        // A plain-text reply instead of XML.
        servidorQueResponde("URL no válida");
        abrir();
        pulsar(REFRESCAR);
        esperar();

        assertTrue(ShadowToast.showedToast(texto(R.string.urlNoValida)));
    }

    @Test
    public void alCerrarDejaDeSeguirLaUbicacion() {
        abrir();
        // While open, the activity itself is a registered location listener; destroying it must
        // remove it.
        assertTrue(localizador().getLocationUpdateListeners().contains(mapaWifi));

        controlador.pause().stop().destroy();
        assertFalse(localizador().getLocationUpdateListeners().contains(mapaWifi));
    }
}
