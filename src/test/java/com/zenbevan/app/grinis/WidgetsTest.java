/*
 * Checks both home-screen widgets through Robolectric's AppWidgetManager shadow. Before each test
 * the battery is set to 76% discharging, received mobile bytes to zero, and Main is run once. The
 * activities Main started are then dropped, so getNextStartedActivity sees only what widget taps
 * start. Each test creates two widget ids and calls Util.actualiza_widgets. It idles the main
 * looper so the posted updates run, then for every id taps the image, checks the section it opens
 * and inspects the drawn bitmap.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Both widgets, updated through AppWidgetManager: the drawn image and the tap on every widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Before
	public void instalada() {
		Dispositivo.bateria(76, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		ShadowTrafficStats.setMobileRxBytes(0);
		Robolectric.buildActivity(Main.class).setup();
		// Without this, the first assertion on a started activity would see Main's screens instead
		// of the tapped section.
		shadowOf(app).clearNextStartedActivities();
	}

	/**
	 * Consumes one started activity per call, so calls and assertions on started activities must
	 * stay in step.
	 */
	Bitmap imagenYToque(int id, int vista, Class<?> seccion) {
		ImageView imagen = (ImageView) widgets.getViewFor(id).findViewById(vista);
		imagen.performClick();
		assertEquals(seccion.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		return ((BitmapDrawable) imagen.getDrawable()).getBitmap();
	}

	@Test
	public void widgetDeBateria() {
		int[] ids = widgets.createWidgets(BatteryWidget.class, R.layout.widget_battery, 2);
		for (int id : ids) {
			Bitmap imagen = imagenYToque(id, R.id.widget_battery_fondo, BatterySection.class);
			assertEquals(624, imagen.getWidth());
			// The bar of 80% ends at 400 on the base
			assertEquals(Color.parseColor("#2ECC71"), imagen.getPixel(390, 40));
			// Green at x=390 and not at x=410 places the bar's end between them on the 624-wide
			// image.
			assertNotEquals(Color.parseColor("#2ECC71"), imagen.getPixel(410, 40));
		}
		// Refreshed through BatteryWidgetUpdate, as the service does every minute
		Dispositivo.bateria(25, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		Util.actualiza_widgets(app);
		// The update is posted to the main looper; without idling, the views would still show the
		// 76% image.
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : ids) {
			Bitmap imagen = imagenYToque(id, R.id.widget_battery_fondo, BatterySection.class);
			// At 25% the orange bar ends between x=140 and x=160.
			assertEquals(Color.parseColor("#E67E22"), imagen.getPixel(140, 40));
			assertNotEquals(Color.parseColor("#E67E22"), imagen.getPixel(160, 40));
		}
		// The widget's own action, which its receiver takes
		new BatteryWidget().onReceive(app, new Intent(BatteryWidget.ACTION));
		assertEquals(BatterySection.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetDeDatos() {
		// 42 MiB, which the view below must render as 0042.MB.
		ShadowTrafficStats.setMobileRxBytes(42 * 1048576);
		int[] ids = widgets.createWidgets(DataWidget.class, R.layout.widget_data, 2);
		Util.actualiza_widgets(app);
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : ids)
			assertEquals(620, imagenYToque(id, R.id.widget_data_fondo, DataSection.class).getWidth());
		DataWidget.My_view vista = new DataWidget.My_view(app);
		// The view is laid out at 620x450 before its drawing is read, since an unlaid view has
		// zero size.
		vista.layout(0, 0, 620, 450);
		assertEquals("0042.MB", Dispositivo.Lienzo.de(vista));
		new DataWidget().onReceive(app, new Intent(DataWidget.ACTION));
		assertEquals(DataSection.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
