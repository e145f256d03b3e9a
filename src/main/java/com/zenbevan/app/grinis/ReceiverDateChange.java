/*
 * On a date change, logs the current network type and traffic counters stamped with today's date
 * and an all-zero hora, then runs Util's battery cleanup.
 */
package com.zenbevan.app.grinis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverDateChange extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Context app_context = context.getApplicationContext();
		String[] fecha_hora = Util.dame_fecha();
		SaveData.SalvaDatos(app_context, intent, fecha_hora[0], "000000000");

		Util.limpiaBateriaBD(app_context);

	}
}
