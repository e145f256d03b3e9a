/*
 * Redraws every placed battery widget whenever this receiver gets an intent, whatever its action,
 * by passing each BatteryWidget id from AppWidgetManager to BatteryWidget.updateAppWidget.
 */
package com.zenbevan.app.grinis;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BatteryWidgetUpdate extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName thiswidget = new ComponentName(context, BatteryWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Redraws every instance, with its click intent.
		for (int id : manager.getAppWidgetIds(thiswidget))
			BatteryWidget.updateAppWidget(context, manager, id);
	}

}
