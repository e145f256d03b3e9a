/*
 * Robolectric tests of BatterySection with a discharging battery at 30%. The first test writes
 * battery samples straight into the app's database and reads the remaining time both from
 * tiempoBateria and from the text drawn on the section's view. The second test covers the help
 * overlay, the temperature unit toggle, the tips arrows and the config and info buttons.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The battery section: the remaining time from the battery history, the time in use, the
 * temperature unit and the tips.
 */
@RunWith(RobolectricTestRunner.class)
public class BateriaTest {

	BatterySection seccion;
	SQLiteDatabase db;
	Calendar base = Calendar.getInstance();

	@Before
	public void abre() {
		Dispositivo.bateria(30, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		Robolectric.buildActivity(Main.class).setup();
		// Clears what Main started so getNextStartedActivity later returns only the section's own
		// launch.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		seccion = Robolectric.buildActivity(BatterySection.class).setup().get();
		db = new SQLDB(seccion, SQLDB.db, null, 1).getWritableDatabase();
		// Samples are dated from a day after now onwards.
		base.add(Calendar.DAY_OF_MONTH, 1);
	}

	/**
	 * Each sample is split into yyMMdd and HHmmssSSS like Util.dame_fecha; inicio 1 opens a new
	 * series.
	 */
	void muestra(int segundos, int carga, int inicio) {
		Calendar c = (Calendar) base.clone();
		c.add(Calendar.SECOND, segundos);
		SQLDB.insert_bateria(db, new SimpleDateFormat("yyMMdd").format(c.getTime()), new SimpleDateFormat("HHmmssSSS").format(c.getTime()), carga, inicio);
	}

	@Test
	public void tiempoRestanteDelHistorial() {
		// A rising series and a series of one point: no falling series, no data
		muestra(0, 40, 1);
		muestra(100, 41, 0);
		muestra(200, 42, 0);
		muestra(300, 60, 1);
		muestra(400, 59, 0);
		muestra(500, 100, 1);
		assertEquals(-1, seccion.tiempoBateria(30));
		assertTrue(Dispositivo.Lienzo.de(seccion.mv).contains("No data (30%)"));
		// Two falling series, of 1% and of 2% every 100 s: 30% lasts 2000 s
		muestra(600, 99, 0);
		muestra(700, 98, 0);
		muestra(800, 80, 1);
		muestra(850, 79, 0);
		muestra(900, 78, 0);
		muestra(1000, 50, 1);
		// The falling series drop 1% per 100 s (100, 99, 98) and 2% per 100 s (80, 79, 78 every 50
		// s); at their mean of 1.5% per 100 s, 30% lasts 2000 s, drawn as 00:33h.
		assertEquals(2000, seccion.tiempoBateria(30), 1);
		String texto = Dispositivo.Lienzo.de(seccion.mv);
		assertTrue(texto, texto.contains("00:33h (30%)") && texto.contains("0 hours"));
		// The ongoing series, the last of the history, of 1% every 100 s: 30% lasts 2250 s
		muestra(1100, 49, 0);
		muestra(1200, 48, 0);
		// With 50, 49, 48 the slopes are 1, 2 and 1% per 100 s; their mean of 4/3 gives 30 / (4/3)
		// × 100 = 2250 s.
		assertEquals(2250, seccion.tiempoBateria(30), 1);
		// DIA1 takes the joined yyMMddHHmmssSSS form of dame_fecha.
		seccion.getSharedPreferences(Util.PREFS, 0).edit().putLong(Util.DIA1, 251201093000000L).commit();
		assertTrue(Dispositivo.Lienzo.de(seccion.mv).matches(".*Total time in use\\d+ days.*"));
	}

	@Test
	public void temperaturaConsejosYAyuda() {
		assertEquals(View.VISIBLE, seccion.ai.getVisibility());
		// Back hides the help instead of closing the section.
		seccion.onBackPressed();
		assertEquals(View.INVISIBLE, seccion.ai.getVisibility());
		assertFalse(seccion.isFinishing());

		assertTrue(Dispositivo.Lienzo.de(seccion.mv).contains("30ºC"));
		Dispositivo.toque(seccion, seccion.mv.panelPeque2);
		// 30 × 9/5 + 32 = 86.
		assertTrue(Dispositivo.Lienzo.de(seccion.mv).contains("86ºF"));
		Dispositivo.toque(seccion, seccion.mv.panelPeque2);
		assertTrue(Dispositivo.Lienzo.de(seccion.mv).contains("30ºC"));

		seccion.grinis_school_index = 0;
		// The tips index wraps both ways: left from 0 goes to the last tip, and right from the
		// last goes back to 0.
		Dispositivo.toque(seccion, seccion.mv.flechaIzda);
		assertEquals(seccion.getResources().getStringArray(R.array.grinis_school).length - 1, seccion.grinis_school_index);
		Dispositivo.toque(seccion, seccion.mv.flechaDcha);
		assertEquals(0, seccion.grinis_school_index);
		Dispositivo.toque(seccion, seccion.mv.flechaDcha);
		assertEquals(1, seccion.grinis_school_index);

		Dispositivo.toque(seccion, seccion.mv.btnConfigBmp);
		assertEquals(ConfigSection.class.getName(), shadowOf(seccion).getNextStartedActivity().getComponent().getClassName());
		Dispositivo.toque(seccion, seccion.mv.info);
		assertEquals(View.VISIBLE, seccion.ai.getVisibility());
	}
}
