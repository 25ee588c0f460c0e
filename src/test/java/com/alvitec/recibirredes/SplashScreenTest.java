/*
 * Runs the launch path under Robolectric: SplashScreen is set up from a launcher intent, the
 * activity it starts is captured, and MapaWifi is then set up from that same intent, so whatever
 * the splash put on it carries over. Only the handover, the finishing of the splash and the bar's
 * visibility are asserted; the rest is printed.
 */
package com.alvitec.recibirredes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, which the README runs: SplashScreen launched as the launcher does hands over to
 * MapaWifi, and what that screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void abreElMapaYTermina() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Polls up to 50 times at 100 ms, about five seconds; if nothing was started, siguiente
        // stays null and the next assertion fails with a NullPointerException.
        Intent siguiente = null;
        for (int i = 0; i < 50 && siguiente == null; i++) {
            Thread.sleep(100);
            siguiente = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MapaWifi.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MapaWifi mapa = Robolectric.buildActivity(MapaWifi.class, siguiente).setup().get();
        ViewGroup barra = (ViewGroup) mapa.findViewById(R.id.actionbar);
        assertTrue(barra.isShown());
        System.out.println("Activity: " + mapa.getClass().getName());
        System.out.println("Action bar title: " + ((TextView) barra.getChildAt(0)).getText());
        // Starting at 2 skips the bar's first two children, its title and progress bar; each icon
        // is named from the resource id Robolectric recorded for its drawable.
        for (int i = 2; i < barra.getChildCount(); i++) {
            int icono = shadowOf(((ImageView) barra.getChildAt(i)).getDrawable()).getCreatedFromResId();
            System.out.println("Action: " + mapa.getResources().getResourceEntryName(icono));
        }
    }
}
