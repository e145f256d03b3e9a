/*
 * Tests Util.periodo_actual, Util.ConsumoPeriodo and DataSection on a fixed history. @Before sets
 * the traffic counters through ShadowTrafficStats before each SaveData.SalvaDatos call, so each
 * stored record holds known values in MB, and it configures a monthly period that starts
 * yesterday. ConsumoPeriodo turns the difference between consecutive records into traffic for the
 * earlier record's day, so the expected per-day numbers follow from the sequence in registros. The
 * third test walks back through past periods for each period type.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The data use of a period from the records that the app keeps, and the data section that draws
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatosTest {

	static final int MB = 1048576;

	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(Util.PREFS, 0);
	String ayer, hoy;

	/**
	 * Uses int arithmetic; 60 MB is 62,914,560, well within int range for these values.
	 */
	static void contadores(int totalRx, int totalTx, int movilRx, int movilTx) {
		ShadowTrafficStats.setTotalRxBytes(totalRx * MB);
		ShadowTrafficStats.setTotalTxBytes(totalTx * MB);
		ShadowTrafficStats.setMobileRxBytes(movilRx * MB);
		ShadowTrafficStats.setMobileTxBytes(movilTx * MB);
	}

	@Before
	public void registros() throws Exception {
		Dispositivo.bateria(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
		hoy = Util.dame_fecha()[0];
		ayer = Util.suma_dias(hoy, -1);
		// First start: the row of today at 000000000 with the counters of then
		contadores(30, 6, 10, 3);
		Robolectric.buildActivity(Main.class).setup();
		contadores(10, 2, 4, 1);
		SaveData.SalvaDatos(app, null, ayer, "120000000", SQLDB.fv_wifi);
		contadores(50, 8, 12, 4);
		SaveData.SalvaDatos(app, null, hoy, "080000000", SQLDB.fv_movil);
		contadores(60, 9, 13, 4);
		SaveData.SalvaDatos(app, null, hoy, "090000000", SQLDB.fv_shutdown);
		// A boot row in CAMBIOS with no DATOS row makes ConsumoPeriodo reset the previous counters
		// to zero, so the 10:00 record counts in full.
		SQLDB.insert_cambios(app, new SQLDB(app, SQLDB.db, null, 1).getWritableDatabase(), hoy, "091000000", SQLDB.fv_boot, 0);
		contadores(5, 1, 2, 1);
		SaveData.SalvaDatos(app, null, hoy, "100000000", SQLDB.fv_movil);
		// Counters that restarted without a record
		contadores(1, 1, 1, 0);
		SaveData.SalvaDatos(app, null, hoy, "110000000", SQLDB.fv_movil);
		// Now
		contadores(4, 2, 3, 1);
		// A month that starts yesterday
		prefs.edit().putInt(Util.TIPO_PERIODO, 0).putInt(Util.DIA_INICIO_PERIODO, Integer.parseInt(ayer.substring(4)) - 1).commit();
	}

	@Test
	public void consumoPorDiasYEstadisticas() {
		String[] periodo = Util.periodo_actual(app);
		assertEquals(ayer, periodo[0]);
		Util.ConsumoPeriodo cp = new Util.ConsumoPeriodo(app, periodo[0], periodo[1]);
		assertTrue(cp.getNumDias() >= 28);
		Util.DatosDia d = cp.getData().get(0);
		// From yesterday 12:00 (10,2,4,1) to today's first-start row (30,6,10,3), mobile is 6 and
		// 2 MB; wifi is total minus mobile, 20 − 6 = 14 and 4 − 2 = 2.
		assertArrayEquals(new long[] { 6 * MB, 2 * MB, 14 * MB, 2 * MB }, new long[] { d.rxMob, d.txMob, d.rxWifi, d.txWifi });
		d = cp.getData().get(1);
		assertEquals(hoy, d.dia);
		// Mobile rx today is 2 (to 08:00) + 1 (to 09:00) + 2 (after the boot) + 1 (the restart
		// counts its own 1) + 2 (to now) = 8; wifi rx is 18 + 9 + 3 + 0 + 1 = 31.
		assertArrayEquals(new long[] { 8 * MB, 3 * MB, 31 * MB, 2 * MB }, new long[] { d.rxMob, d.txMob, d.rxWifi, d.txWifi });
		d = cp.getData().get(cp.getNumDias() - 1);
		assertEquals(periodo[1], d.dia);
		// Days after today have no records, so they stay zero.
		assertEquals(0, d.rxMob + d.txMob + d.rxWifi + d.txWifi);

		Util.StatPeriodo movil = cp.getStatMovil();
		assertEquals(19 * MB, movil.totalConsumo);
		assertEquals(11 * MB, movil.maxConsumo);
		assertEquals(hoy, movil.diaMax);
		// Only yesterday and today count towards diasHastaHoy, so the average is 19 / 2 MB even
		// though the period has about a month of days.
		assertEquals(19 * MB / 2, movil.media);
		// Wifi is 16 MB yesterday plus 33 MB today.
		assertEquals(49 * MB, cp.getStatWifi().totalConsumo);
		assertEquals(49 * MB / 2, cp.getStatWifi().media);
		assertEquals(19 * MB, Util.consumo_total_datos_periodo(app));

		// A period with no traffic
		Util.StatPeriodo vacio = new Util.ConsumoPeriodo(app, "200101", "200107").getStatMovil();
		// Later records fall outside this range and acumula drops them; with no day above 0, suma
		// never sets diaMax.
		assertEquals("", vacio.diaMax);
		assertEquals(0, vacio.totalConsumo);
	}

	@Test
	public void seccionDeDatos() {
		DataSection seccion = Robolectric.buildActivity(DataSection.class).setup().get();
		assertEquals(View.VISIBLE, seccion.ai.getVisibility());
		seccion.onBackPressed();
		assertEquals(View.INVISIBLE, seccion.ai.getVisibility());
		String texto = Dispositivo.Lienzo.de(seccion.mv);
		String dia = Util.parseFecha(app, hoy, 0, 0);
		assertTrue(texto, texto.contains("19.0 MB") && texto.contains("9.5 MB/day") && texto.contains("11 MB/" + dia));

		// Today's bar, the second of the period
		Util.BmpDraw zona = seccion.mv.zonaBarras;
		// 3/2 of a bar width from the zone's left edge is the middle of the second bar; select
		// counts from 1.
		Dispositivo.toque(seccion, zona.getX() + zona.getW() * 3 / 2 / seccion.mv.numDias, zona.getY() + zona.getH() / 2);
		assertEquals(2, seccion.select);
		texto = Dispositivo.Lienzo.de(seccion.mv);
		assertTrue(texto, texto.contains(dia + "11.0MB"));

		// Wifi
		Dispositivo.toque(seccion, seccion.mv.luzWifi);
		assertEquals(seccion.mv.luzOn, seccion.mv.s_luzWifi);
		assertEquals(seccion.mv.luzOff, seccion.mv.s_luzMovil);
		texto = Dispositivo.Lienzo.de(seccion.mv);
		// 33 MB is today's wifi, 31 rx plus 2 tx.
		assertTrue(texto, texto.contains("49.0 MB") && texto.contains(dia + "33.0MB") && texto.contains("33 MB/" + dia));
		Dispositivo.toque(seccion, seccion.mv.luzMovil);
		assertEquals(seccion.mv.luzOn, seccion.mv.s_luzMovil);

		// Average or recommended per day
		Dispositivo.toque(seccion, seccion.mv.panelGrande2);
		texto = Dispositivo.Lienzo.de(seccion.mv);
		// 104857600 is 100 × MB, split over the period's days.
		String recomendado = Util.parseBytes(104857600L / seccion.mv.numDias)[0];
		assertTrue(texto, texto.contains("Recommended" + recomendado + " MB/day"));
		Dispositivo.toque(seccion, seccion.mv.panelGrande2);
		assertTrue(Dispositivo.Lienzo.de(seccion.mv).contains("Average use9.5 MB/day"));
	}

	@Test
	public void periodosPasados() throws Exception {
		// The first day three months ago
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -3);
		prefs.edit().putLong(Util.DIA1, Long.parseLong(UtilTest.fecha(c) + "093000000")).commit();
		for (int tipo = 0; tipo < 3; tipo++) {
			prefs.edit().putInt(Util.TIPO_PERIODO, tipo).putInt(Util.DIA_INICIO_PERIODO, 0).commit();
			DataSection seccion = Robolectric.buildActivity(DataSection.class).setup().get();
			// The help of the first visit
			if (tipo == 0)
				seccion.onBackPressed();
			// A week: seven bars of 120 with gaps of 4, 5 in from the zone's edge; the last one
			// starts at 753
			if (tipo == 1) {
				Util.BmpDraw zona = seccion.mv.zonaBarras;
				Dispositivo.Lienzo.de(seccion.mv);
				// 755 falls 2 px into the last bar, the seventh.
				Dispositivo.toque(seccion, zona.getX() + 755, zona.getY() + zona.getH() / 2);
				assertEquals(7, seccion.select);
			}
			Dispositivo.toque(seccion, seccion.mv.zonaPeriodo);
			AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
			ListView lista = dialogo.getListView();
			String[] actual = Util.periodo(tipo, 0, Calendar.getInstance());
			// The first item is the current period, with both ends formatted as d MMM yy.
			assertEquals(Util.parseFecha(app, actual[0], 0, 2) + " / " + Util.parseFecha(app, actual[1], 0, 2), lista.getAdapter().getItem(0));
			// The list ends at the period of the first day
			String[] primero = Util.periodo(tipo, 0, c);
			assertEquals(Util.parseFecha(app, primero[0], 0, 2) + " / " + Util.parseFecha(app, primero[1], 0, 2), lista.getAdapter().getItem(lista.getCount() - 1));

			shadowOf(lista).performItemClick(1);
			// fecha_ini must itself start a period, so recomputing from it returns the same
			// bounds.
			String[] anterior = Util.periodo(tipo, 0, UtilTest.calendario(seccion.fecha_ini));
			assertEquals(anterior[0], seccion.fecha_ini);
			assertEquals(anterior[1], seccion.fecha_fin);
			// The chosen period ends the day before the current one starts, so periods follow one
			// another without gaps.
			assertEquals(Util.suma_dias(actual[0], -1), seccion.fecha_fin);
		}
	}
}
