package com.alvitec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowAlertDialog;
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

    public static void responder(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
