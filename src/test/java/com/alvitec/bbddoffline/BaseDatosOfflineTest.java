/*
 * Exercises BaseDatosOffline, the screen where the user frames a square on an older-API MapView by
 * pinching and dragging. The user then downloads the networks inside that square into SQLite.
 * Gestures are built as multi-pointer MotionEvents and dispatched to the map. Downloads run on the
 * waitable executor installed before each test and are completed with esperar. A local
 * ServidorRedes answers the requests when a test starts one, and it is stopped afterwards.
 * Assertions cover the square's accepted or rejected state, the confirmation and progress dialogs,
 * the rows and preferences saved after a download, and how a saved zone is drawn.
 */
package com.alvitec.bbddoffline;

import static com.alvitec.Pruebas.esperar;
import static com.alvitec.Pruebas.responder;
import static com.alvitec.Pruebas.tareasEnFondo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.alvitec.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorRedes;

@RunWith(RobolectricTestRunner.class)
public class BaseDatosOfflineTest {

    private Context context;
    private SharedPreferences prefs;
    private HttpServer servidor;
    private BaseDatosOffline pantalla;
    private MapView mapView;

    @Before
    public void preparar() {
        // Must run before any activity is built so that the screen's AsyncTasks go to the executor
        // that esperar can wait for.
        tareasEnFondo();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void parar() {
        // Stops the server with no delay so the next test can start its own; the field is null
        // when a test never started one.
        if (servidor != null) servidor.stop(0);
    }

    private void abrir() {
        // Each call builds a fresh activity, so tests seed preferences and the database before
        // calling it.
        pantalla = Robolectric.buildActivity(BaseDatosOffline.class).setup().get();
        mapView = (MapView) pantalla.findViewById(R.id.mapview2);
    }

    private void tocar(int accion, float... xy) {
        // xy holds one x,y pair per pointer, so n is half its length; an odd trailing value is
        // ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] punteros = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coordenadas = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            punteros[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow their index, so the second finger is id 1 in every event of a
            // gesture.
            punteros[i].id = i;
            coordenadas[i] = new MotionEvent.PointerCoords();
            coordenadas[i].x = xy[2 * i];
            coordenadas[i].y = xy[2 * i + 1];
        }
        // Down time and event time are 0, meta and button state are 0, and x/y precision are 1.
        // Device, edge flags, source and flags are 0, so only the action, pointer count and
        // coordinates vary.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, n, punteros, coordenadas, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers on the map's middle row, from desde to hasta pixels apart. */
    private void pellizcar(float desde, float hasta) {
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        // POINTER_DOWN and POINTER_UP carry the index of the changing finger in the bits above
        // ACTION_POINTER_INDEX_SHIFT; here that finger is index 1.
        int segundo = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The sequence is: first finger down, second finger down, both move from desde to hasta
        // apart, second up, first up. For example, pellizcar(2, 1000) starts at centre ±1 px and
        // ends at centre ±500 px, keeping the midpoint fixed.
        tocar(MotionEvent.ACTION_DOWN, x - desde / 2, y);
        tocar(MotionEvent.ACTION_POINTER_DOWN | segundo, x - desde / 2, y, x + desde / 2, y);
        tocar(MotionEvent.ACTION_MOVE, x - hasta / 2, y, x + hasta / 2, y);
        tocar(MotionEvent.ACTION_POINTER_UP | segundo, x - hasta / 2, y, x + hasta / 2, y);
        tocar(MotionEvent.ACTION_UP, x - hasta / 2, y);
    }

    /** Drags the map so that the point comes to its centre. */
    private void centrarEn(double latitud, double longitud) {
        // Converts degrees to E6 microdegrees (40.4169 becomes 40416900), then to the point's
        // current pixel. Dragging from that pixel to the view centre brings the point to the
        // centre.
        Point p = mapView.getProjection().toPixels(new GeoPoint((int) (latitud * 1E6), (int) (longitud * 1E6)), null);
        tocar(MotionEvent.ACTION_DOWN, p.x, p.y);
        tocar(MotionEvent.ACTION_MOVE, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        tocar(MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
    }

    private void zonaAceptada(boolean aceptada) {
        // An accepted zone paints all four border views AzulOK, hides the too-far warning and
        // makes the accept button clickable; a rejected zone does the opposite with RojoError.
        int color = context.getResources().getColor(aceptada ? R.color.AzulOK : R.color.RojoError);
        for (int id : new int[] { R.id.color1, R.id.color2, R.id.color3, R.id.color4 }) {
            assertEquals(color, ((ColorDrawable) pantalla.findViewById(id).getBackground()).getColor());
        }
        assertEquals(aceptada ? View.GONE : View.VISIBLE,
                pantalla.findViewById(R.id.mensageZonaDemasiadoLejos).getVisibility());
        assertEquals(aceptada, pantalla.findViewById(R.id.aceptar).isClickable());
    }

    private void guardarZona() {
        // Centre 40.4,-3.7 with 0.1° each way gives a box from 40.3 to 40.5 and from -3.8 to -3.6.
        // The drawing test expects the north-west corner at 40.5,-3.8.
        prefs.edit().putFloat("latitudCentralOffline", 40.4f).putFloat("longitudCentralOffline", -3.7f)
                .putFloat("rangoLat", 0.1f).putFloat("rangoLon", 0.1f).commit();
    }

    private String titulo() {
        // The result dialogs carry their text in the title, so that is what gets read.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void elCuadradoSoloAceptaZonasDeMenosDe06GradosEnAmbosLados() {
        abrir();
        // The initial framing is rejected before any gesture is made.
        zonaAceptada(false);

        // At 60°N the square spans about 0.8° of longitude and 0.4° of latitude.
        pellizcar(4, 956);
        centrarEn(60, 0);
        zonaAceptada(false);

        // Doubling the finger spread shrinks the square's area until it is accepted; pinching from
        // 1000 down to 250 then enlarges it past the limit again.
        pellizcar(100, 200);
        zonaAceptada(true);

        pellizcar(1000, 250);
        zonaAceptada(false);
    }

    @Test
    public void aceptarDescargaLaZonaEnSQLite() throws Exception {
        // The REDES data yields three networks, the first named Café Sol, as the assertions below
        // expect.
        servidor = ServidorRedes.iniciar(ServidorRedes.REDES);
        DBAdapter db = new DBAdapter(context).open();
        // A pre-existing row; only the three downloaded rows remain afterwards, so the download
        // replaces the table's contents.
        db.insertar("00:11", "Vieja", 10, 10, 0);
        // A zone without all four of its values counts as none: no confirmation is asked.
        prefs.edit().putFloat("latitudCentralOffline", 40.4f).putFloat("rangoLat", 0.1f).commit();
        abrir();
        pellizcar(2, 1000);
        centrarEn(40.4169, -3.7035);

        pantalla.findViewById(R.id.aceptar).performClick();
        // The progress dialog stays up while the task waits on the executor; esperar then runs the
        // task and its UI callback.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        esperar();

        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("3 " + context.getString(R.string.redesinsertadasBBDD), titulo());
        Cursor redes = db.obtenerRedes(null);
        assertEquals(3, redes.getCount());
        assertEquals("Café Sol", redes.getString(1));
        redes.close();
        db.close();
        GeoPoint centro = mapView.getMapCenter();
        // The saved centre is the map centre converted from E6 back to degrees, within 1e-4.
        assertEquals(centro.getLatitudeE6() / 1E6, prefs.getFloat("latitudCentralOffline", -1), 1e-4);
        assertEquals(centro.getLongitudeE6() / 1E6, prefs.getFloat("longitudCentralOffline", -1), 1e-4);
        // Half the longitude span between pixel columns 24 and 296, in degrees: the E6 difference
        // is divided by 2E6. For example, a difference of 200000 gives 0.1.
        float medioLado = Math.abs(mapView.fromPixels(24, 0).getLongitudeE6() - mapView.fromPixels(296, 0).getLongitudeE6()) / 2E6f;
        assertEquals(medioLado, prefs.getFloat("rangoLon", -1), 1e-4);
        assertTrue(prefs.getBoolean("mostrarCuadro", false));
        assertTrue(prefs.getBoolean("borrarMapa", false));
    }

    @Test
    public void conZonaGuardadaAceptarPideConfirmacion() throws Exception {
        servidor = ServidorRedes.iniciar(ServidorRedes.REDES);
        guardarZona();
        abrir();
        // With a complete zone saved, accepting first asks for confirmation; the negative answer
        // must not start a download.
        pellizcar(2, 1000);

        pantalla.findViewById(R.id.aceptar).performClick();
        assertEquals(context.getString(R.string.confirmarBBDD),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        responder(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        pantalla.findViewById(R.id.aceptar).performClick();
        // The positive answer starts the download; since this area returns no networks, the result
        // title is noRedesEncontradas.
        responder(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        esperar();
        assertEquals(context.getString(R.string.noRedesEncontradas), titulo());
    }

    @Test
    public void laDescargaAvisaSiFallaOSinConexion() throws Exception {
        // No server is started in this test, so the download fails and the message must end with
        // the selecMasPequena text.
        abrir();
        pellizcar(2, 1000);

        pantalla.findViewById(R.id.aceptar).performClick();
        esperar();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith(context.getString(R.string.selecMasPequena)));

        // A null active network means no connection. The dialog appears without esperar, so this
        // check runs before any task is queued.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pantalla.findViewById(R.id.aceptar).performClick();
        assertEquals(context.getString(R.string.noConexion), titulo());
    }

    @Test
    public void laZonaGuardadaSeDibujaEnElMapa() {
        guardarZona();
        abrir();
        pellizcar(2, 1000);

        // Robolectric records each drawRect call on this canvas for later inspection.
        Canvas lienzo = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        mapView.draw(lienzo);
        Point noroeste = mapView.toPixels(new GeoPoint(40500000, -3800000), null);
        // Expects exactly one rectangle, with its top-left within a pixel of the zone's north-west
        // corner, painted AzulOK.
        assertEquals(1, shadowOf(lienzo).getRectPaintHistoryCount());
        assertEquals(noroeste.x, shadowOf(lienzo).getDrawnRect(0).rect.left, 1);
        assertEquals(noroeste.y, shadowOf(lienzo).getDrawnRect(0).rect.top, 1);
        assertEquals(context.getResources().getColor(R.color.AzulOK), shadowOf(lienzo).getDrawnRect(0).paint.getColor());
    }
}
