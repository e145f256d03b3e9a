/*
 * Round-trips the three tables through CSV files. The test records rows, runs the export screen,
 * and renames each dated export to a plain name. It then adds more rows, imports, and checks that
 * the tables read back exactly as they did before the export.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportDataTest {

	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Dumps the tables as comma-separated lines, with a "--" line after each table. Two calls
	 * compare equal only when every row and column matches, in the order the queries return them.
	 */
	String tablas() {
		StringBuilder sb = new StringBuilder();
		// CAMBIOS is read as ID, FECHA and TIPO only, so its other columns take no part in the
		// comparison.
		for (String tabla : new String[] { "SELECT ID, FECHA, TIPO FROM CAMBIOS", "SELECT * FROM DATOS", "SELECT * FROM BATERIA" }) {
			Cursor c = new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery(tabla, null);
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : "\n");
			sb.append("--\n");
		}
		return sb.toString();
	}

	@Test
	public void exportaEImportaLasTresTablas() {
		Dispositivo.bateria(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		Robolectric.buildActivity(Main.class).setup();
		String hoy = Util.dame_fecha()[0];
		SaveData.SalvaDatos(app, null, hoy, "120000000", SQLDB.fv_wifi);
		File descargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		descargas.mkdirs();
		String antes = tablas();

		Robolectric.buildActivity(ExportData.class).setup();
		for (String tabla : new String[] { "cambios", "datos", "bateria" }) {
			// Exactly one file per table must match the table name, a dash, twelve digits and
			// ".csv".
			File[] archivos = descargas.listFiles((d, nombre) -> nombre.matches(tabla + "-\\d{12}\\.csv"));
			assertEquals(tabla, 1, archivos.length);
			// The plain names cambios.csv, datos.csv and bateria.csv are where the import below
			// finds the files.
			assertTrue(archivos[0].renameTo(new File(descargas, tabla + ".csv")));
		}

		// Rows added after the export are gone after the import
		SaveData.SalvaDatos(app, null, hoy, "130000000", SQLDB.fv_movil);
		Dispositivo.bateria(44, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		SaveData.SalvaBateria(app, 0);
		assertNotEquals(antes, tablas());
		ExportData.importData(app);
		assertEquals(antes, tablas());
		// The import also sets DIA1 to today's date string with nine zero digits appended, the
		// same 15-digit form Main writes on a first start.
		assertEquals(Long.parseLong(hoy + "000000000"), app.getSharedPreferences(Util.PREFS, 0).getLong(Util.DIA1, 0));
	}
}
