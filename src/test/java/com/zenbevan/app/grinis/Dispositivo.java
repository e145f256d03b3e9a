package com.zenbevan.app.grinis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * The device's part for the start and the tests: the sticky battery broadcast, views found by
 * their text, and screens written as PNG.
 */
public class Dispositivo {

	static void bateria(int nivel, int estado, int decimasGrado) {
		Intent bateria = new Intent(Intent.ACTION_BATTERY_CHANGED);
		bateria.putExtra(BatteryManager.EXTRA_LEVEL, nivel);
		bateria.putExtra(BatteryManager.EXTRA_SCALE, 100);
		bateria.putExtra(BatteryManager.EXTRA_STATUS, estado);
		bateria.putExtra(BatteryManager.EXTRA_TEMPERATURE, decimasGrado);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(bateria);
	}

	static <T extends TextView> T vista(View v, Class<T> clase, String texto) {
		if (clase.isInstance(v) && texto.equals(((TextView) v).getText().toString()))
			return clase.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = vista(((ViewGroup) v).getChildAt(i), clase, texto);
				if (t != null)
					return t;
			}
		return null;
	}

	static <T extends TextView> T vista(Activity a, Class<T> clase, String texto) {
		return vista(a.getWindow().getDecorView(), clase, texto);
	}

	static void pantalla(Activity activity, String nombre) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, nombre + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
