/*
 * Runs Main on a new install and checks what its first start writes: preferences, the first DATOS
 * rows with the traffic counters, and a BATERIA row. It also checks the disclaimer and options
 * screens that Main launches for result. Other tests fill in the options screen and check the
 * saved preferences, open the credits, whose export and import buttons depend on the saved data
 * limit, and wait out the disclaimer's two-second delay. Each helper runs Main first, so the
 * defaults exist before any screen reads them.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The first start (Main), the options screen, the disclaimer and the credits.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(Util.PREFS, 0);

	@Before
	public void bateria() {
		// Every test sees a 64% discharging battery at 30.0 °C, and the first start stores 64 as
		// the BATERIA CARGA.
		Dispositivo.bateria(64, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
	}

	Intent siguiente() {
		// Removes and returns the oldest activity intent the application started, or null when
		// none is left, so successive calls walk through the launches in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void primerArranqueYLosSiguientes() {
		// Total traffic is 5000 bytes received and 700 sent, there is no mobile traffic, and no
		// network is active.
		ShadowTrafficStats.setTotalRxBytes(5000);
		ShadowTrafficStats.setTotalTxBytes(700);
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// 104857600 is 100 * 1048576, the default that the options screen shows as "100".
		assertEquals(104857600L, prefs.getLong(Util.MAXDATA, 0));
		assertEquals(15, String.valueOf(prefs.getLong(Util.DIA1, 0)).length());
		Cursor c = new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT UID, RX, TX FROM DATOS WHERE ID = 1 ORDER BY UID", null);
		c.moveToNext();
		// Ordered by UID, the M row carries the mobile counters 0 and 0, and the T row carries the
		// totals 5000 and 700.
		assertEquals("M 0 0", c.getString(0) + " " + c.getLong(1) + " " + c.getLong(2));
		c.moveToNext();
		assertEquals("T 5000 700", c.getString(0) + " " + c.getLong(1) + " " + c.getLong(2));
		Cursor b = new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT CARGA, INICIO FROM BATERIA", null);
		assertTrue(b.moveToNext());
		assertEquals(64, b.getInt(0));
		assertEquals(SQLDB.fv_inicio, b.getInt(1));

		// Options with the restart notice, and the disclaimer above them
		assertEquals(Disclaimer.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		ShadowActivity.IntentForResult paraResultado = shadowOf(main).getNextStartedActivityForResult();
		Intent config = paraResultado.intent;
		assertEquals(ConfigSection.class.getName(), config.getComponent().getClassName());
		// With REINICIAR set to true, the options screen shows the config_reiniciar alert as soon
		// as it is created.
		assertTrue(config.getBooleanExtra("REINICIAR", false));
		ConfigSection opciones = Robolectric.buildActivity(ConfigSection.class, config).setup().get();
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.config_reiniciar), shadowOf(aviso).getMessage().toString());

		// Leaving the options opens the menu
		opciones.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(opciones).getResultCode());
		// Back cancels the options screen. Handing that result to Main under request code 1 makes
		// Main start MainMenu and finish.
		shadowOf(main).receiveResult(config, shadowOf(opciones).getResultCode(), null);
		assertEquals(1, paraResultado.requestCode);
		assertEquals(MainMenu.class.getName(), siguiente().getComponent().getClassName());
		assertTrue(main.isFinishing());

		// Later starts go straight to the menu
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// A second start finds the saved preferences, so it launches only MainMenu, and CAMBIOS
		// still holds its single first-start row.
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(MainMenu.class.getName(), siguiente().getComponent().getClassName());
		assertNull(siguiente());
		assertEquals(1, new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT * FROM CAMBIOS", null).getCount());
	}

	ConfigSection opciones() {
		Robolectric.buildActivity(Main.class).setup();
		return Robolectric.buildActivity(ConfigSection.class).setup().get();
	}

	@Test
	public void opcionesGuardaLosCampos() {
		ConfigSection opciones = opciones();
		// The field shows megabytes: 104857600 / 1048576 = 100.
		assertEquals("100", opciones.etMaxDatos.getText().toString());
		opciones.etMaxDatos.setText("500");
		opciones.etAlerta1.setText("");
		opciones.etAlerta2.setText("abc");
		opciones.etAlertaBateria.setText("25");
		opciones.cbAlerta1.setChecked(false);
		opciones.cbAlerta2.setChecked(true);
		opciones.spTipoPeriodo.setSelection(1);
		// Idling lets the period type selection take effect before the start day is chosen. With
		// type 1, the start-day spinner ends up with 7 entries.
		shadowOf(Looper.getMainLooper()).idle();
		opciones.spInicioPeriodo.setSelection(2);
		Dispositivo.vista(opciones, Button.class, "OK").performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(opciones).getResultCode());
		assertTrue(opciones.isFinishing());
		assertEquals(500 * 1048576L, prefs.getLong(Util.MAXDATA, 0));
		// An empty and a bad number keep the value that they had
		assertEquals(73400320L, prefs.getLong(Util.DATOS_ALERTA_DATOS1, 0));
		assertEquals(94371840L, prefs.getLong(Util.DATOS_ALERTA_DATOS2, 0));
		assertEquals(25, prefs.getInt(Util.CARGA_ALERTA_BATERIA, 0));
		assertFalse(prefs.getBoolean(Util.ALERTA_DATOS1, true));
		assertTrue(prefs.getBoolean(Util.ALERTA_DATOS2, false));
		assertEquals(1, prefs.getInt(Util.TIPO_PERIODO, 0));
		assertEquals(2, prefs.getInt(Util.DIA_INICIO_PERIODO, 0));
		assertEquals(7, opciones.spInicioPeriodo.getCount());
	}

	/**
	 * Saves the given limit, opens the credits from the options screen, and advances the clock
	 * 2100 ms, past the disclaimer screen's two-second delay.
	 */
	Disclaimer creditos(String limite) {
		ConfigSection opciones = opciones();
		opciones.etMaxDatos.setText(limite);
		Dispositivo.vista(opciones, Button.class, "OK").performClick();
		Dispositivo.vista(opciones, Button.class, "Credits").performClick();
		Intent intent = siguiente();
		assertTrue(intent.getBooleanExtra("CREDITOS", false));
		Disclaimer creditos = Robolectric.buildActivity(Disclaimer.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return creditos;
	}

	@Test
	public void creditosConElLimiteOculto() {
		Disclaimer creditos = creditos("115054592");
		// The limit is entered in MB and stored in bytes: 115054592 * 1048576 = 120643483860992.
		assertEquals(120643483860992L, prefs.getLong(Util.MAXDATA, 0));
		assertNull(Dispositivo.vista(creditos, Button.class, "OK"));
		Dispositivo.vista(creditos, Button.class, "Export DB").performClick();
		assertEquals(ExportData.class.getName(), siguiente().getComponent().getClassName());
		assertNotNull(Dispositivo.vista(creditos, Button.class, "Import DB"));
		// One MB less, 115054591, leaves the credits without the export button.
		assertNull(Dispositivo.vista(creditos("115054591"), Button.class, "Export DB"));
	}

	@Test
	public void avisoTrasDosSegundos() {
		Disclaimer aviso = Robolectric.buildActivity(Disclaimer.class).setup().get();
		// At 1900 ms the OK button does not exist yet; 200 ms more crosses 2000 ms, and the button
		// appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(Dispositivo.vista(aviso, Button.class, "OK"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The expected text is passed through Html.fromHtml, so the view holds the rendered string
		// without its tags.
		assertNotNull(Dispositivo.vista(aviso, TextView.class, Html.fromHtml(app.getString(R.string.Disclamer)).toString()));
		Dispositivo.vista(aviso, Button.class, "OK").performClick();
		assertTrue(aviso.isFinishing());
	}
}
