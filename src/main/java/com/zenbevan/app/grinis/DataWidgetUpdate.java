/*
 * Redraws every placed data widget whenever this receiver gets an intent, whatever its action, by
 * passing each DataWidget id to DataWidget.updateAppWidget.
 */
package com.zenbevan.app.grinis;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DataWidgetUpdate extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName thiswidget = new ComponentName(context, DataWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Redraws every instance, with its click intent.
		for (int id : manager.getAppWidgetIds(thiswidget))
			DataWidget.updateAppWidget(context, manager, id);
	}

}
