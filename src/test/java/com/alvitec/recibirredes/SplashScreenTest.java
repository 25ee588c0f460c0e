package com.alvitec.recibirredes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void abreElMapaYTermina() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        Intent siguiente = null;
        for (int i = 0; i < 50 && siguiente == null; i++) {
            Thread.sleep(100);
            siguiente = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MapaWifi.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MapaWifi mapa = Robolectric.buildActivity(MapaWifi.class, siguiente).setup().get();
        assertTrue(mapa.findViewById(com.alvitec.R.id.actionbar).isShown());
    }
}
