/*
 * Exercises MainMenu after a first start: what its custom view draws, the taps on its drawn
 * images, the help overlay, sharing a PNG of the screen, and the rating panel that appears after
 * repeated openings. Text is read with Dispositivo.Lienzo, and taps go through Dispositivo.toque
 * at the bounds held in the image fields of menu.mv.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Button;

import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void instalada() {
		Dispositivo.bateria(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		Robolectric.buildActivity(Main.class).setup();
		// Clears the intents that Main's first start queued, so they are not mistaken for
		// MainMenu's.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	MainMenu abre() {
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	@Test
	public void dibujaNivelYMegasDelPeriodo() {
		ShadowTrafficStats.setMobileRxBytes(10 * 1048576);
		ShadowTrafficStats.setMobileTxBytes(2 * 1048576);
		MainMenu menu = abre();
		// 10 MB received plus 2 MB sent is 12 MB of mobile use, which the view draws so that the
		// captured text reads "0012.MB".
		assertEquals("0012.MB", Dispositivo.Lienzo.de(menu.mv));
		// The bar of 60% ends at 230 + 300 on the gauge base that starts at 230,320
		Bitmap pantalla = Bitmap.createBitmap(menu.mv.getWidth(), menu.mv.getHeight(), Bitmap.Config.ARGB_8888);
		menu.mv.draw(new Canvas(pantalla));
		// x=520 lies 10 px inside the bar's end at 530, and x=540 lies 10 px beyond it, both 40 px
		// below the base's top edge at 320.
		assertEquals(Color.parseColor("#2ECC71"), pantalla.getPixel(520, 360));
		assertNotEquals(Color.parseColor("#2ECC71"), pantalla.getPixel(540, 360));
		// The next frame comes from the main thread's clock: a frame does not hold the thread
		Canvas lienzo = new Canvas(pantalla);
		// Times a second draw, which must return within 100 ms (100000000 ns).
		long antes = System.nanoTime();
		menu.mv.draw(lienzo);
		assertTrue(System.nanoTime() - antes < 100000000L);
		// Opening the menu also starts a service whose class name ends in ServiceGrini.
		assertTrue(shadowOf(menu).getNextStartedService().getComponent().getClassName().endsWith("ServiceGrini"));
	}

	@Test
	public void ayudaYToques() throws Exception {
		MainMenu menu = abre();
		// Draws mv once before any tap, since the taps below aim at the bounds held in mv's image
		// fields.
		Dispositivo.Lienzo.de(menu.mv);
		// The help overlay shows on the first visit; Back hides it before leaving
		assertEquals(View.VISIBLE, menu.ai.getVisibility());
		menu.onBackPressed();
		assertEquals(View.INVISIBLE, menu.ai.getVisibility());
		assertFalse(menu.isFinishing());

		Dispositivo.toque(menu, menu.mv.btnConfigBmp);
		assertEquals(ConfigSection.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		Dispositivo.toque(menu, menu.mv.bateria);
		assertEquals(BatterySection.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		Dispositivo.toque(menu, menu.mv.datos);
		assertEquals(DataSection.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		Dispositivo.toque(menu, menu.mv.info);
		assertEquals(View.VISIBLE, menu.ai.getVisibility());
		// A tap at 540,1800, a point not on any image tapped above, closes the overlay again.
		Dispositivo.toque(menu, 540, 1800);
		assertEquals(View.INVISIBLE, menu.ai.getVisibility());

		// Share: a PNG of the screen and a share chooser
		Dispositivo.toque(menu, menu.mv.btnCompartirBmp);
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		// The shared Uri's path is opened as a plain file, and the decoded PNG must have exactly
		// mv's width and height.
		Bitmap png = BitmapFactory.decodeStream(new FileInputStream(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertEquals(menu.mv.getWidth(), png.getWidth());
		assertEquals(menu.mv.getHeight(), png.getHeight());
		menu.onBackPressed();
		// With the overlay hidden, Back now finishes the menu instead of hiding it.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void panelDeValoracion() {
		// Three openings come before the fourth, whose menu shows the rating panel.
		for (int i = 0; i < 3; i++)
			abre();
		MainMenu menu = abre();
		Button nunca = Dispositivo.vista(menu, Button.class, "Never");
		Dispositivo.vista(menu, Button.class, "Later").performClick();
		// Later sets RATE to 5, and the next opening still shows the panel, this time used through
		// Rate.
		assertEquals(5, app.getSharedPreferences(Util.PREFS, 0).getInt(Util.RATE, 0));
		Dispositivo.vista(abre(), Button.class, "Rate").performClick();
		assertEquals("market://details?id=com.zenbevan.app.grinis", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// Never is clicked on the button kept from the fourth menu. It sets RATE to 99, after
		// which six more openings show no panel.
		nunca.performClick();
		assertEquals(99, app.getSharedPreferences(Util.PREFS, 0).getInt(Util.RATE, 0));
		for (int i = 0; i < 6; i++)
			assertNull(Dispositivo.vista(abre(), Button.class, "Never"));
	}
}
