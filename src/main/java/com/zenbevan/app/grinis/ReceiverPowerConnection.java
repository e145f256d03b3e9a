/*
 * Counts charger connections in the NUMCONEX preference and, on disconnection, records the battery
 * level as a BATERIA row flagged with fv_inicio; SalvaBateria skips that row while still charging
 * or when the level matches the saved one. Widgets are refreshed for every broadcast received.
 */
package com.zenbevan.app.grinis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReceiverPowerConnection extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Context app_context = context.getApplicationContext();
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			SharedPreferences settings = app_context.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
			long num_conexiones = settings.getLong(Util.NUMCONEX, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(Util.NUMCONEX, (num_conexiones + 1));
			editor.commit();
		}
		if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			SaveData.SalvaBateria(app_context, SQLDB.fv_inicio);
		}

		Util.actualiza_widgets(app_context);

	}
}
