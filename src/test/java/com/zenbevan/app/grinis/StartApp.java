package com.zenbevan.app.grinis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start: Main on a fresh install, the screens that it opens, and the main
 * menu that follows; each screen is written as a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Dispositivo.bateria(76, BatteryManager.BATTERY_STATUS_DISCHARGING, 310);

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The last started first: the disclaimer opens above the options
		Intent disclaimer = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent config = shadowOf(main).getNextStartedActivityForResult().intent;

		ConfigSection opciones = Robolectric.buildActivity(ConfigSection.class, config).setup().get();
		Dispositivo.pantalla(opciones, "1-options");
		Disclaimer aviso = Robolectric.buildActivity(Disclaimer.class, disclaimer).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Dispositivo.pantalla(aviso, "2-disclaimer");
		Dispositivo.vista(aviso, Button.class, "OK").performClick();

		// Leaving the options screen hands its result to Main, which opens the menu
		Dispositivo.vista(opciones, Button.class, "OK").performClick();
		shadowOf(main).receiveResult(config, shadowOf(opciones).getResultCode(), shadowOf(opciones).getResultIntent());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Dispositivo.pantalla(menu, "3-main-menu");
	}
}
