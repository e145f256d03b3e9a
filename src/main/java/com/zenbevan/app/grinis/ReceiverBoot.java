/*
 * Runs at device start-up: closes a session that ended without a shutdown record, logs a boot
 * change, starts ServiceGrini, records the battery level, then updates the saved charge and
 * connection counters. The shutdown receiver zeroes the four saved traffic counters, so a non-zero
 * sum here means that reset did not run before the device went down.
 */
package com.zenbevan.app.grinis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ReceiverBoot extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Context app_context = context.getApplicationContext();
		String[] fecha_hora = Util.dame_fecha();

		SQLDB dbh = new SQLDB(app_context, SQLDB.db, null, 1);
		SQLiteDatabase db = dbh.getWritableDatabase();

		SharedPreferences settings = app_context.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);

		long mobDataRX, mobDataTX, totDataRX, totDataTX;
		mobDataRX = settings.getLong(Util.MOBDATARX, 0);
		mobDataTX = settings.getLong(Util.MOBDATATX, 0);
		totDataRX = settings.getLong(Util.TOTALDATARX, 0);
		totDataTX = settings.getLong(Util.TOTALDATATX, 0);

		long numDatos = (mobDataRX + mobDataTX + totDataRX + totDataTX);
		if (numDatos > 0) {
			String qCambios = SQLDB.c_select + SQLDB.f_id + SQLDB.c_comma + SQLDB.f_tipo + SQLDB.c_comma
					+ SQLDB.f_fecha + SQLDB.c_from + SQLDB.t_cambios;
			Cursor C = db.rawQuery(qCambios, null);
			// Only the last row the query returns is checked; on an empty table moveToLast is
			// false and nothing is added.
			if (C.moveToLast()) {
				// Si el ultimo cambio no fue un apagado, se registra uno con los datos guardados
				if (!C.getString(1).equals(SQLDB.fv_shutdown)) {
					// One unit after the last change, so the backup shutdown follows it:
					// 123456000000000 becomes 123456000000001, split into fecha "123456" and hora
					// "000000001".
					long l_fecha = C.getLong(2) + 1; // siguiente al registrado
					String fecha = String.valueOf(l_fecha);
					String hora = fecha.substring(6);
					fecha = fecha.substring(0, 6);
					SaveData.SalvaDatosBkUp(app_context, fecha, hora, SQLDB.fv_shutdown);
				}
			}
			C.close();
		}
		// Estamos iniciando. Registrar el inicio antes de resetear datos
		SQLDB.insert_cambios(app_context, db, fecha_hora[0], fecha_hora[1], SQLDB.fv_boot, 0);

		db.close();
		Intent startServiceIntent = new Intent(app_context, ServiceGrini.class);
		app_context.startService(startServiceIntent);
		SaveData.SalvaBateria(app_context, SQLDB.fv_inicio);

		int carga = settings.getInt(Util.CARGA_OFF, 0);
		// A level higher than at shutdown means the device charged while off, which counts as one
		// more connection; a shutdown while charging stored 100, so this is skipped.
		if (carga < 100) { // Se apago sin estar completamente
			// cargado
			int carga_inicio = Util.nivel_bateria(app_context);
			if (carga_inicio > carga) {
				long num_conexiones = settings.getLong(Util.NUMCONEX, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(Util.NUMCONEX, (num_conexiones + 1));
				editor.commit();
			}
		}

		Util.limpiaBateriaBD(app_context);
		// SalvaBateria has already compared against CARGA above; it is now set to the shutdown
		// level and the mobile counters restart at 0.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Util.CARGA, carga);
		editor.putLong(Util.MOBDATARX, 0);
		editor.putLong(Util.MOBDATATX, 0);
		editor.commit();

	}

}
