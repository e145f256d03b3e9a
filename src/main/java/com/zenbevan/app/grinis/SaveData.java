/*
 * Writes the app's records: each event goes to CAMBIOS through SQLDB.insert_cambios, and the ID it
 * returns keys two DATOS rows, one with total and one with mobile byte counters. SalvaDatos takes
 * the counters live from TrafficStats, while SalvaDatosBkUp takes them from saved preferences and
 * marks the event with incidencia 1. SalvaBateria adds a BATERIA row only when the device is not
 * charging and the level differs from the saved one. Each writer opens and closes its own database
 * connection.
 */
package com.zenbevan.app.grinis;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;

public class SaveData {

	public static void SalvaDatos(Context app_context, Intent intent, String fecha, String hora) {
		SalvaDatos(app_context, intent, fecha, hora, null);
	}

	public static void SalvaDatos(Context app_context, Intent intent, String fecha, String hora,
			String tipo_conectividad) {

		// A null type is derived from the active network: none or not connected gives
		// fv_no_conectado, wifi or WiMAX gives fv_wifi, and any other connected type counts as
		// fv_movil.
		if (tipo_conectividad == null) {
			ConnectivityManager cm = (ConnectivityManager) app_context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null) {
				tipo_conectividad = SQLDB.fv_no_conectado;
			} else if (!netInfo.isConnected()) {
				tipo_conectividad = SQLDB.fv_no_conectado;
			} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
					|| netInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
				tipo_conectividad = SQLDB.fv_wifi;
			} else {
				tipo_conectividad = SQLDB.fv_movil;
			}
		}

		SQLDB dbh = new SQLDB(app_context, SQLDB.db, null, 1);
		SQLiteDatabase db = dbh.getWritableDatabase();

		// Registrar el cambio
		long id = SQLDB.insert_cambios(app_context, db, fecha, hora, tipo_conectividad, 0);

		// TrafficStats counts bytes since the device booted, across all interfaces.
		long sistemaDataRX = TrafficStats.getTotalRxBytes();
		long sistemaDataTX = TrafficStats.getTotalTxBytes();

		SQLDB.insert_datos(app_context, db, id, SQLDB.fv_total, sistemaDataRX, sistemaDataTX);

		long[] datos = registroMovil(app_context);

		long mobDataRX = datos[0];
		long mobDataTX = datos[1];

		SQLDB.insert_datos(app_context, db, id, SQLDB.fv_total_movil, mobDataRX, mobDataTX);

		db.close();
	}

	public static void SalvaDatosBkUp(Context app_context, String fecha, String hora, String tipo_conectividad) {

		SQLDB dbh = new SQLDB(app_context, SQLDB.db, null, 1);
		SQLiteDatabase db = dbh.getWritableDatabase();

		// El 1 indica que se ha tenido bkup
		long id = SQLDB.insert_cambios(app_context, db, fecha, hora, tipo_conectividad, 1);

		// Called at boot before these preferences are reset, so they still hold the counters saved
		// before the restart, while TrafficStats has started again from zero.
		SharedPreferences settings = app_context.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
		long totDataRX = settings.getLong(Util.TOTALDATARX, 0);
		long totDataTX = settings.getLong(Util.TOTALDATATX, 0);
		long mobDataRX = settings.getLong(Util.MOBDATARX, 0);
		long mobDataTX = settings.getLong(Util.MOBDATATX, 0);
		SQLDB.insert_datos(app_context, db, id, SQLDB.fv_total, totDataRX, totDataTX);
		SQLDB.insert_datos(app_context, db, id, SQLDB.fv_total_movil, mobDataRX, mobDataTX);

		db.close();
	}

	public static void SalvaBateria(Context app_context, int inicio) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the sticky battery broadcast without registering anything.
		Intent batteryStatus = app_context.registerReceiver(null, ifilter);

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean cargando = (status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL);
		if (!cargando) {

			int carga = Util.nivel_bateria(app_context);
			SharedPreferences settings = app_context.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
			int carga_guardada = settings.getInt(Util.CARGA, 0);
			// Only a change in level is stored: with CARGA 80, a reading of 79 saves 79 and adds a
			// row, and a second 79 adds nothing; the default 0 means a first reading above 0 is
			// stored.
			if (carga_guardada != carga) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(Util.CARGA, carga);
				editor.commit();

				String[] fecha_hora = Util.dame_fecha();
				SQLDB dbh = new SQLDB(app_context, SQLDB.db, null, 1);
				SQLiteDatabase db = dbh.getWritableDatabase();
				SQLDB.insert_bateria(db, fecha_hora[0], fecha_hora[1], carga, inicio);
				db.close();
			}
		}
	}

	public static long[] registroMovil(Context app_context) {

		long[] datos = new long[2];

		long mobDataRX = TrafficStats.getMobileRxBytes();
		long mobDataTX = TrafficStats.getMobileTxBytes();
		// The fallback applies when the sum is zero, or negative where the counters are
		// unsupported and read -1 each. The result is {rx, tx}.
		if ((mobDataRX + mobDataTX) <= 0) { // Sin datos moviles del sistema: se usan los guardados
			SharedPreferences settings = app_context.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
			mobDataRX = settings.getLong(Util.MOBDATARX, 0);
			mobDataTX = settings.getLong(Util.MOBDATATX, 0);
		}

		datos[0] = mobDataRX;
		datos[1] = mobDataTX;

		return datos;

	}

}
