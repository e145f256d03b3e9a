/*
 * At shutdown, logs a shutdown change with the live traffic counters, then stores the charge level
 * for the boot receiver and zeroes the saved counters. Storing 100 while charging makes the boot
 * receiver's level check skip counting a connection, and the zeroed counters tell it no backup
 * shutdown record is needed.
 */
package com.zenbevan.app.grinis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReceiverShutDown extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Context app_context = context.getApplicationContext();
		String[] fecha_hora = Util.dame_fecha();
		SaveData.SalvaDatos(app_context, intent, fecha_hora[0], fecha_hora[1],
				SQLDB.fv_shutdown);

		int carga;
		if (Util.cargando_bateria(app_context)) { // Estoy cargando
			carga = 100;
		} else {
			carga = Util.nivel_bateria(app_context);
		}
		SharedPreferences settings = app_context.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Util.CARGA_OFF, carga);
		editor.putLong(Util.MOBDATARX, 0);
		editor.putLong(Util.MOBDATATX, 0);
		editor.putLong(Util.TOTALDATARX, 0);
		editor.putLong(Util.TOTALDATATX, 0);
		editor.commit();

	}

}
