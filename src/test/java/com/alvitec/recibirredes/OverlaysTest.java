/*
 * Draws the older-API overlays MyItemizedOverlayRedes and OverlayCirculo onto a MapView laid out
 * by hand. It then inspects the canvas calls Robolectric records. Both overlays get the same user
 * location. A shared helper checks the search circle's centre and radius. The tests also check the
 * network label, the bubble paths, the bitmap and rounding, and that the circle overlay draws
 * nothing else.
 */
package com.alvitec.recibirredes;

import static com.alvitec.Pruebas.ubicacion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.alvitec.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    private Application context;
    private MapView mapView;
    private Location usuario;
    private Canvas lienzo;

    @Before
    public void preparar() {
        context = RuntimeEnvironment.getApplication();
        mapView = new MapView(context, null);
        // Manual layout gives the view the same 320x480 size as the canvas, with no activity
        // involved.
        mapView.layout(0, 0, 320, 480);
        usuario = ubicacion(40.4168, -3.7038);
        lienzo = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    }

    private void dibujar(Overlay overlay) {
        mapView.getOverlays().add(overlay);
        mapView.draw(lienzo);
    }

    /** The search circle around the user, at 1.5 times the radius, stretched by Mercator at the user's latitude. */
    private void circuloDeBusqueda(double radioKm) {
        // The user's location in E6 microdegrees.
        Point centro = mapView.toPixels(new GeoPoint(40416800, -3703800), null);
        ShadowCanvas.CirclePaintHistoryEvent circulo = shadowOf(lienzo).getDrawnCircle(0);
        assertEquals(centro.x, circulo.centerX, 0);
        assertEquals(centro.y, circulo.centerY, 0);
        // The metres are radioKm × 1500, so 2 km gives 3000 m. Converted to equatorial pixels,
        // this is divided by cos 40.4168°, about 0.761, which stretches it by about 1.31.
        assertEquals(mapView.metersToEquatorPixels((float) (radioKm * 1500)) / Math.cos(Math.toRadians(40.4168)),
                circulo.radius, 1e-6);
    }

    @Test
    public void lasRedesSeDibujanConSuBurbuja() {
        Drawable marcador = context.getResources().getDrawable(R.drawable.icono_mapa);
        // The last argument, 2, is the radius that circuloDeBusqueda is later checked against.
        MyItemizedOverlayRedes redes = new MyItemizedOverlayRedes(marcador, context, usuario, 2);
        redes.addOverlay(new OverlayItem(new GeoPoint(40416900, -3703500), "Cafe Sol", ""));
        dibujar(redes);

        circuloDeBusqueda(2);
        Point red = mapView.toPixels(new GeoPoint(40416900, -3703500), null);
        assertEquals("Cafe Sol", shadowOf(lienzo).getDrawnTextEvent(0).text);
        // The label must sit above the marker's top, that is, higher than the point's y minus the
        // marker height.
        assertTrue(shadowOf(lienzo).getDrawnTextEvent(0).y < red.y - marcador.getIntrinsicHeight());
        // Two paths are drawn, and a bitmap appears among the recorded draw calls.
        assertEquals(2, shadowOf(lienzo).getPathPaintHistoryCount());
        assertTrue(shadowOf(lienzo).getDescription().contains("Bitmap"));
        // redondearDecimal rounds to two decimals, for example 3.14159 to 3.14 and -1.236 to
        // -1.24.
        assertEquals(3.14, redes.redondearDecimal(3.14159), 0);
        assertEquals(-1.24, redes.redondearDecimal(-1.236), 0);
    }

    @Test
    public void elCirculoSeDibujaSolo() {
        dibujar(new OverlayCirculo(context, usuario, 1));

        circuloDeBusqueda(1);
        // OverlayCirculo draws only the circle, with no text and no paths.
        assertEquals(0, shadowOf(lienzo).getTextHistoryCount());
        assertEquals(0, shadowOf(lienzo).getPathPaintHistoryCount());
    }
}
