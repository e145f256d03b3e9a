/*
 * Runs ServiceGrini against the real clock until its pass raises the battery alert, then checks
 * the saved counters, the two notifications and the widget updates. Main's first start takes 1 MB
 * as its baseline before the limit drops to 2 MB, so the service sees 3 MB + 1 MB - 1 MB = 3 MB of
 * use.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The service's once-a-minute pass, which waits on the real clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceGriniTest {

	@Test(timeout = 120000)
	public void alertasYWidgetsCadaMinuto() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(Util.PREFS, 0);
		Dispositivo.bateria(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		ShadowTrafficStats.setMobileRxBytes(1048576);
		ShadowTrafficStats.setMobileTxBytes(0);
		Robolectric.buildActivity(Main.class).setup();
		prefs.edit().putLong(Util.MAXDATA, 2 * 1048576).commit();
		// 3 MB used since the first start, over the 2 MB limit
		ShadowTrafficStats.setMobileRxBytes(3 * 1048576);
		ShadowTrafficStats.setMobileTxBytes(1048576);

		Robolectric.buildActivity(MainMenu.class).setup();
		// The intent MainMenu used to start the service is reused to start the service under test.
		Intent inicio = shadowOf(app).getNextStartedService();
		shadowOf(app).clearBroadcastIntents();
		// Two start commands reach the one created instance, and the check below still expects its
		// worker thread to end after destroy.
		ServiceController<ServiceGrini> servicio = Robolectric.buildService(ServiceGrini.class, inicio).create().startCommand(0, 1).startCommand(0, 2);
		ShadowNotificationManager avisos = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		try {
			// Polls every 500 ms. destroy runs in finally, so a failed assertion or the 120 s
			// timeout still stops the service.
			while (!prefs.getBoolean(Util.FLAG_ALERTA_BATERIA, false))
				Thread.sleep(500);
		} finally {
			servicio.destroy();
		}
		// Started twice and then destroyed, the service stops polling and ends its thread
		for (Thread hilo : Thread.getAllStackTraces().keySet())
			if (hilo.getName().equals("ServiceStartArguments")) {
				// Waits up to 15 s for each thread with that name.
				hilo.join(15000);
				assertFalse(hilo.isAlive());
			}
		// The counters saved every 5 s
		assertEquals(3 * 1048576, prefs.getLong(Util.MOBDATARX, 0));
		assertTrue(prefs.getBoolean(Util.FLAG_ALERTA_MAXDATOS, false));
		// Exactly two notifications: the data limit under id 4 and the low battery under id 3.
		assertEquals(2, avisos.getAllNotifications().size());
		Notification datos = avisos.getNotification(4);
		// Used and limit are each shown in MB with one decimal.
		assertEquals("Data limit passed: 3.0MB/2.0MB", datos.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Notification bateria = avisos.getNotification(3);
		// 10% is the level broadcast at the start of the test.
		assertEquals("Low battery: 10%", bateria.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Idling runs anything the service posted to the main thread before the broadcasts are
		// read; every collected intent must name a component.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> destinos = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			destinos.add(i.getComponent().getShortClassName());
		assertTrue(destinos.toString(), destinos.contains(".BatteryWidgetUpdate") && destinos.contains(".DataWidgetUpdate"));
	}
}
