/*
 * Calls DBAdapter directly against Robolectric's SQLite. The calls cover inserts including a
 * duplicate and a null bssid, an update by bssid, fetches for a present and an absent bssid, and a
 * fetch of all rows.
 */
package com.alvitec.bbddoffline;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    @Test
    public void lasLlamadasQueNingunaPantallaUsa() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertar("00:11", "Cafe", 40.4, -3.7, 5);
        // The same bssid can be inserted twice, giving two 00:11 rows.
        db.insertar("00:11", "Cafe", 40.4, -3.7, 5);
        db.insertar("00:22", "Bar", 41.0, 2.1, 7);
        // A null bssid is rejected, and insertar returns -1.
        assertEquals(-1, db.insertar(null, "Sin bssid", 0, 0, 0));

        // The result is the count of changed rows, 2 because both 00:11 rows match.
        assertEquals(2, db.updateTodo("00:11", "Cafe Nuevo", 40.5, -3.6, 9));
        Cursor una = db.fetchTodo("00:11");
        // One row comes back, and it is read without moveToFirst, so the cursor arrives positioned
        // on it.
        assertEquals(1, una.getCount());
        assertEquals("Cafe Nuevo", una.getString(una.getColumnIndex(DBAdapter.KEY_NOMBRERED)));
        assertEquals(40.5, una.getDouble(una.getColumnIndex(DBAdapter.KEY_LATITUD)), 0);
        assertEquals(9, una.getInt(una.getColumnIndex(DBAdapter.KEY_PRECISION)));
        Cursor ninguna = db.fetchTodo("99:99");
        assertEquals(0, ninguna.getCount());
        Cursor todas = db.fetchAll();
        assertEquals(3, todas.getCount());

        una.close();
        ninguna.close();
        todas.close();
        db.close();
    }
}
