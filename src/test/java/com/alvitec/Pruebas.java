package com.alvitec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests of the screens share: background tasks that can be waited for, and dialog buttons. */
public final class Pruebas {

    private static ExecutorService fondo;

    /** AsyncTasks run on one real background thread, which esperar waits for. */
    public static void tareasEnFondo() {
        if (fondo != null) fondo.shutdownNow();
        fondo = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(fondo);
    }

    /** Waits for the background tasks, then runs what they left for the UI thread. */
    public static void esperar() throws Exception {
        fondo.submit(new Runnable() { public void run() { } }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Location ubicacion(double latitud, double longitud) {
        Location ubicacion = new Location(LocationManager.NETWORK_PROVIDER);
        ubicacion.setLatitude(latitud);
        ubicacion.setLongitude(longitud);
        return ubicacion;
    }

    public static ShadowLocationManager localizador() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Location by networks on, with this last known location (none for null). */
    public static void situar(Location ubicacion) {
        localizador().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        localizador().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, ubicacion);
    }

    public static void responder(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
