/*
 * Sends system broadcasts to the receivers the manifest registers and checks what they record in
 * CAMBIOS, DATOS, BATERIA and the preferences. Each test first runs Main once on a 40% battery
 * with fixed counters, so CAMBIOS row 1 is that first start, and cambios() lists only what the
 * broadcasts add. One string comparison covers a whole sequence of records.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Boot, shutdown, date change, connectivity change and charger broadcasts, delivered to the
 * receivers that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceptoresTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(Util.PREFS, 0);

	@Before
	public void instalada() {
		Dispositivo.bateria(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		ShadowTrafficStats.setTotalRxBytes(9000);
		ShadowTrafficStats.setTotalTxBytes(900);
		ShadowTrafficStats.setMobileRxBytes(3000);
		ShadowTrafficStats.setMobileTxBytes(300);
		// Totals of 9000/900 and mobile counts of 3000/300 become the first-start counters. Left
		// unchanged, they are also the counters of each later record unless a test sets new ones.
		Robolectric.buildActivity(Main.class).setup();
	}

	void envia(String accion) {
		app.sendBroadcast(new Intent(accion));
		// Idling the main looper delivers the broadcast to its receivers before the test reads the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The changes after the first, each as "TIPO INCIDENCIAS" and its DATOS rows "UID RX TX".
	 */
	List<String> cambios() {
		List<String> filas = new ArrayList<String>();
		// ID > 1 skips the first-start row, and ordering by FECHA lists the records in time.
		Cursor c = new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT C.ID, C.TIPO, C.INCIDENCIAS, C.FECHA FROM CAMBIOS C WHERE C.ID > 1 ORDER BY C.FECHA", null);
		while (c.moveToNext()) {
			String fila = c.getString(1) + " " + c.getInt(2);
			// The ID comes from the outer row, and UID order puts M before T.
			Cursor d = new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT UID, RX, TX FROM DATOS WHERE ID = " + c.getLong(0) + " ORDER BY UID", null);
			while (d.moveToNext())
				fila += ", " + d.getString(0) + " " + d.getLong(1) + " " + d.getLong(2);
			filas.add(fila);
		}
		return filas;
	}

	@Test
	public void apagadoYArranque() {
		envia(Intent.ACTION_SHUTDOWN);
		// Shutdown writes one SD record with the current counters, stores 40 as CARGA_OFF, and
		// sets TOTALDATARX to 0.
		assertEquals("[SD 0, M 3000 300, T 9000 900]", cambios().toString());
		assertEquals(40, prefs.getInt(Util.CARGA_OFF, 0));
		assertEquals(0, prefs.getLong(Util.TOTALDATARX, -1));

		// Charged while off; a boot with no counters saved since the shutdown
		Dispositivo.bateria(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		envia(Intent.ACTION_BOOT_COMPLETED);
		// After a shutdown that was recorded, boot adds only B 0 and counts one connection. CARGA
		// reads 40, the level at shutdown, although the battery now reports 70.
		assertEquals("[SD 0, M 3000 300, T 9000 900, B 0]", cambios().toString());
		assertEquals(1, prefs.getLong(Util.NUMCONEX, 0));
		assertEquals(40, prefs.getInt(Util.CARGA, 0));
		assertEquals(ServiceGrini.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Counters saved by the service after the last record: the lost shutdown is recorded
		prefs.edit().putLong(Util.MOBDATARX, 5000).putLong(Util.MOBDATATX, 500).putLong(Util.TOTALDATARX, 20000).putLong(Util.TOTALDATATX, 2000).commit();
		envia(Intent.ACTION_BOOT_COMPLETED);
		// Because TOTALDATARX is no longer 0, the boot first writes an SD record with INCIDENCIAS
		// 1 from the saved values, then its B record, and then sets the saved counters back to 0.
		assertEquals("[SD 0, M 3000 300, T 9000 900, B 0, SD 1, M 5000 500, T 20000 2000, B 0]", cambios().toString());
		assertEquals(0, prefs.getLong(Util.MOBDATARX, -1));
	}

	@Test
	public void cambioDeFechaYDeRed() {
		// A BATERIA row under another date string. The date change must not add a second row.
		SQLDB.insert_bateria(new SQLDB(app, SQLDB.db, null, 1).getWritableDatabase(), "200101", "120000000", 50, 0);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		envia(Intent.ACTION_DATE_CHANGED);
		// With Wi-Fi active, the date change records W with the unchanged counters.
		assertEquals("[W 0, M 3000 300, T 9000 900]", cambios().toString());
		Cursor c = new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT FECHA FROM CAMBIOS WHERE ID = 2", null);
		c.moveToNext();
		// Its FECHA is today's date string with nine zeros appended, the same form as DIA1.
		assertEquals(Util.dame_fecha()[0] + "000000000", c.getString(0));
		assertEquals(1, new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT * FROM BATERIA", null).getCount());

		ShadowTrafficStats.setTotalRxBytes(12000);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		envia(ConnectivityManager.CONNECTIVITY_ACTION);
		shadowOf(cm).setActiveNetworkInfo(null);
		envia(ConnectivityManager.CONNECTIVITY_ACTION);
		// Switching to mobile records M with the new total of 12000, and losing the network
		// records NC with the same counters.
		assertEquals("[W 0, M 3000 300, T 9000 900, M 0, M 3000 300, T 12000 900, NC 0, M 3000 300, T 12000 900]", cambios().toString());
	}

	@Test
	public void cargador() {
		// Clears the broadcasts Main sent, so only those that follow from plugging in the charger
		// are listed.
		shadowOf(app).clearBroadcastIntents();
		envia(Intent.ACTION_POWER_CONNECTED);
		assertEquals(1, prefs.getLong(Util.NUMCONEX, 0));
		List<String> destinos = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getComponent() != null)
				destinos.add(i.getComponent().getShortClassName());
		// Only broadcasts that name a component are collected, and both widget updates must be
		// among them.
		assertTrue(destinos.toString(), destinos.contains(".BatteryWidgetUpdate") && destinos.contains(".DataWidgetUpdate"));

		Dispositivo.bateria(35, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		envia(Intent.ACTION_POWER_DISCONNECTED);
		Cursor c = new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT CARGA, INICIO FROM BATERIA ORDER BY FECHA DESC", null);
		c.moveToNext();
		// Unplugging writes a BATERIA row with 35 and INICIO 1. It counts no connection, so
		// NUMCONEX stays at 1.
		assertEquals("35 1", c.getInt(0) + " " + c.getInt(1));
		assertEquals(1, prefs.getLong(Util.NUMCONEX, 0));
	}
}
