package com.zenbevan.app.grinis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Records each change between wifi, mobile and no network, with the counters of now and the type
 * read from the active network.
 */
public class ReceiverConnectivity extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String[] fecha_hora = Util.dame_fecha();
		SaveData.SalvaDatos(context.getApplicationContext(), intent, fecha_hora[0], fecha_hora[1]);
	}
}
