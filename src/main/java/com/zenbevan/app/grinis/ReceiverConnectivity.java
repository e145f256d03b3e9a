package com.zenbevan.app.grinis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Any broadcast delivered here is ignored.
 */
public class ReceiverConnectivity extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
