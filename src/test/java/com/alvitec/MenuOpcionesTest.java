/*
 * Drives the MenuOpciones preferences screen under Robolectric. Each test builds the activity,
 * then reads the default shared preferences that the screen writes. Preferences are triggered
 * either by calling their click listeners directly or by setting values on the preference objects.
 * The tests check which activity or view intent a click starts, and that deleting networks empties
 * the SQLite table and resets the saved offline zone. They also check that chosen settings land
 * under the keys the other screens read.
 */
package com.alvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.alvitec.bbddoffline.BaseDatosOffline;
import com.alvitec.bbddoffline.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuOpcionesTest {

    private MenuOpciones menu;
    private SharedPreferences prefs;

    @Before
    public void abrir() {
        // setup() takes the activity through create, start and resume, so the preferences are
        // inflated before findPreference looks them up.
        menu = Robolectric.buildActivity(MenuOpciones.class).setup().get();
        // This is the same store the screen writes to, so the assertions read exactly what the
        // listeners saved.
        prefs = PreferenceManager.getDefaultSharedPreferences(menu);
    }

    private Intent pulsar(String clave) {
        Preference preferencia = menu.findPreference(clave);
        // Calls the listener itself instead of clicking, and requires it to report the click as
        // handled by returning true.
        assertTrue(preferencia.getOnPreferenceClickListener().onPreferenceClick(preferencia));
        // Pops the next intent the activity started, or returns null if there is none, so each
        // call consumes one intent.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void lasOpcionesAbrenSuPantalla() {
        // Each pulsar consumes its own intent, so the three checks cannot see one another's
        // intents.
        assertEquals(BaseDatosOffline.class.getName(), pulsar("crearBBDD").getComponent().getClassName());
        assertEquals("market://details?id=com.alvitec", pulsar("rate").getDataString());
        assertEquals("market://details?id=com.alvitec.noads", pulsar("getFull").getDataString());
    }

    @Test
    public void borrarRedesVaciaLaTablaYLaZona() {
        DBAdapter db = new DBAdapter(menu).open();
        // Two rows are inserted so that the toast can be checked for a count of 2.
        db.insertar("00:11", "Cafe", 40.4, -3.7, 0);
        db.insertar("00:22", "Bar", 40.5, -3.7, 0);
        // Seeds a complete saved zone so the test can see every value reset.
        prefs.edit().putFloat("latitudCentralOffline", 40.4f).putFloat("longitudCentralOffline", -3.7f)
                .putFloat("rangoLat", 0.1f).putFloat("rangoLon", 0.1f).putBoolean("mostrarCuadro", true).commit();

        Preference borrar = menu.findPreference("borrarBBDD");
        borrar.getOnPreferenceClickListener().onPreferenceClick(borrar);

        Cursor redes = db.obtenerRedes(null);
        assertEquals(0, redes.getCount());
        redes.close();
        db.close();
        // The toast text is the number of deleted rows, a space, then the localized suffix.
        assertEquals("2 " + menu.getString(R.string.entradasBorradas), ShadowToast.getTextOfLatestToast());
        for (String clave : new String[] { "latitudCentralOffline", "longitudCentralOffline", "rangoLat", "rangoLon" }) {
            // The default is 0, so a removed key would fail; the key must have been rewritten as
            // exactly -1.
            assertEquals(-1, prefs.getFloat(clave, 0), 0);
        }
        assertFalse(prefs.getBoolean("mostrarCuadro", true));
        assertTrue(prefs.getBoolean("borrarMapa", false));
    }

    @Test
    public void losAjustesSeGuardanConLasClavesQueSeLeen() {
        ((ListPreference) menu.findPreference("tipoMapa")).setValueIndex(1);
        ((ListPreference) menu.findPreference("notificarCuando")).setValueIndex(1);
        ((CheckBoxPreference) menu.findPreference("buscarAlInicio")).setChecked(true);

        // Compares against the resource array rather than a literal, so the stored value is
        // whatever entry 1 of tipoMapaValues holds.
        assertEquals(menu.getResources().getStringArray(R.array.tipoMapaValues)[1], prefs.getString("tipoMapa", null));
        // Entry 1 of notificarCuando is stored as noConectado, the value WifiScanReceiverTest uses
        // for notifying only while disconnected.
        assertEquals("noConectado", prefs.getString("notificarCuando", null));
        assertTrue(prefs.getBoolean("buscarAlInicio", false));
    }
}
