/*
 * Checks the receiver that reacts to wifi scan results. Tests send SCAN_RESULTS_AVAILABLE_ACTION
 * to the application, then read notification id 1 from the shadow NotificationManager. Setup puts
 * a known network location in place. The helpers set whether wifi counts as connected and which
 * capability strings the scan returns. The tests cover the notification's content, each
 * notificarCuando value, and the cases with only encrypted networks or with no location.
 */
package com.alvitec.enviarredes;

import static com.alvitec.Pruebas.situar;
import static com.alvitec.Pruebas.ubicacion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alvitec.R;
import com.alvitec.recibirredes.MapaWifi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiScanReceiverTest {

    private Application context;
    private WifiManager wifi;
    private NotificationManager notificaciones;

    @Before
    public void preparar() {
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        notificaciones = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every test starts with a last known network location; tests that need none clear it
        // themselves.
        situar(ubicacion(40.4168, -3.7038));
    }

    private void conectado(boolean conectado) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // COMPLETED counts as connected and SCANNING as not, as reported through WifiManager's
        // connection info.
        shadowOf(info).setSupplicantState(conectado ? SupplicantState.COMPLETED : SupplicantState.SCANNING);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Delivers a scan with these capabilities through the manifest's registration. */
    private Notification escanear(String... capacidades) {
        // Clears earlier notifications so that a null result proves this scan alone posted
        // nothing.
        notificaciones.cancelAll();
        List<ScanResult> resultados = new ArrayList<ScanResult>();
        for (String capacidad : capacidades) {
            // Only capabilities is set; the SSID and the other fields keep their defaults.
            ScanResult resultado = new ScanResult();
            resultado.capabilities = capacidad;
            resultados.add(resultado);
        }
        shadowOf(wifi).setScanResults(resultados);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Broadcast delivery runs on the main looper, so the looper must be idled before
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns notification id 1, or null when none was posted.
        return shadowOf(notificaciones).getNotification(1);
    }

    @Test
    public void unaRedAbiertaNotifica() {
        // One WPA2 network and one open network ([ESS] with no WPA or WEP tag) are enough to
        // notify.
        Notification notificacion = escanear("[WPA2-PSK-CCMP][ESS]", "[ESS]");

        String texto = context.getString(R.string.redAbiertaEncontrada);
        assertEquals(texto, notificacion.tickerText);
        assertEquals(texto, shadowOf(notificacion).getContentText());
        assertEquals(R.drawable.notificacion, notificacion.icon);
        assertEquals(MapaWifi.class.getName(),
                shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
        // A single notification is posted for the scan.
        assertEquals(1, shadowOf(notificaciones).size());
    }

    @Test
    public void notificarCuandoDecideSegunLaConexion() {
        conectado(true);
        // Siempre notifies even while connected.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notificarCuando", "Siempre").commit();
        assertNotNull(escanear("[ESS]"));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notificarCuando", "noConectado").commit();
        // noConectado posts nothing while connected, but does post once disconnected.
        assertNull(escanear("[ESS]"));
        conectado(false);
        assertNotNull(escanear("[ESS]"));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notificarCuando", "Nunca").commit();
        // Nunca posts nothing, even while disconnected.
        assertNull(escanear("[ESS]"));
    }

    @Test
    public void soloRedesCifradasOSinUbicacionNoNotifica() {
        // WPA, WEP and an entry with both tags all count as encrypted, so nothing is posted.
        assertNull(escanear("[WPA-PSK-TKIP][ESS]", "[WEP][ESS]", "[WPA2-EAP-CCMP][WEP]"));

        // With no last known location nothing is posted, even for an open network.
        situar(null);
        assertNull(escanear("[ESS]"));
    }
}
