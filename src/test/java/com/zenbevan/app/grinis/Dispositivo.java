/*
 * Test helpers that drive a Robolectric device. They send a sticky ACTION_BATTERY_CHANGED
 * broadcast with a chosen level, status and temperature. They tap an activity through onTouchEvent
 * and idle the main looper afterwards, so work the tap posts runs before the caller asserts. A
 * Canvas subclass records every piece of text a view draws, a depth-first search finds a TextView
 * by class and exact text, and the decor view can be written out as a PNG.
 */
package com.zenbevan.app.grinis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The device's part for the start and the tests: the sticky battery broadcast, views found by
 * their text, and screens written as PNG.
 */
public class Dispositivo {

	/**
	 * The scale is fixed at 100, so nivel is a percent: bateria(64, ...) reads back as 64 of 100.
	 * decimasGrado is in tenths of a degree, as BatteryManager defines EXTRA_TEMPERATURE, so 300
	 * is 30.0 °C. The intent is sticky, so a later registerReceiver for this action gets it back
	 * at once.
	 */
	static void bateria(int nivel, int estado, int decimasGrado) {
		Intent bateria = new Intent(Intent.ACTION_BATTERY_CHANGED);
		bateria.putExtra(BatteryManager.EXTRA_LEVEL, nivel);
		bateria.putExtra(BatteryManager.EXTRA_SCALE, 100);
		bateria.putExtra(BatteryManager.EXTRA_STATUS, estado);
		bateria.putExtra(BatteryManager.EXTRA_TEMPERATURE, decimasGrado);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(bateria);
	}

	/**
	 * A tap at screen pixel (x, y), after the time that the screens wait between taps, and the
	 * layout that follows it.
	 */
	static void toque(Activity a, int x, int y) {
		// Moving the paused looper clock forward also runs every delayed task that falls due
		// within those 600 ms, before the event is sent.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		long t = SystemClock.uptimeMillis();
		// Only a DOWN event is sent, with equal down and event times, and no UP follows, so only
		// handling that reacts to ACTION_DOWN sees the tap.
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void toque(Activity a, Util.BmpDraw imagen) {
		// Aims at the centre of the drawn image. For x=100 and w=51, the tap lands at 100 + 25 =
		// 125, because integer division drops the half pixel.
		toque(a, imagen.getX() + imagen.getW() / 2, imagen.getY() + imagen.getH() / 2);
	}

	/**
	 * A canvas that keeps the text drawn on it, to read what a view shows.
	 */
	static class Lienzo extends Canvas {
		/**
		 * Pieces are appended in the order the view draws them, with no separator, so "0012"
		 * followed by ".MB" reads "0012.MB".
		 */
		StringBuilder texto = new StringBuilder();

		Lienzo() {
			// The 1080 x 1920 bitmap only gives the canvas a backing surface; nothing reads its
			// pixels.
			super(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		}

		static String de(View v) {
			Lienzo l = new Lienzo();
			// Each call draws the whole view tree onto a fresh canvas, so the text from one call
			// never carries into the next.
			v.draw(l);
			return l.texto.toString();
		}

		@Override
		public void drawText(char[] t, int i, int n, float x, float y, Paint p) {
			// No override calls super, so text is recorded but not painted. The char[] overloads
			// pass a start and a count, while the String and CharSequence ones pass a start and an
			// end, matching StringBuilder.append's own overloads.
			texto.append(t, i, n);
		}

		@Override
		public void drawText(String t, float x, float y, Paint p) {
			texto.append(t);
		}

		@Override
		public void drawText(String t, int i, int f, float x, float y, Paint p) {
			texto.append(t, i, f);
		}

		@Override
		public void drawText(CharSequence t, int i, int f, float x, float y, Paint p) {
			texto.append(t, i, f);
		}

		@Override
		public void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p) {
			texto.append(t, i, n);
		}

		@Override
		public void drawTextRun(CharSequence t, int i, int f, int ci, int cf, float x, float y, boolean rtl, Paint p) {
			texto.append(t, i, f);
		}
	}

	static <T extends TextView> T vista(View v, Class<T> clase, String texto) {
		// The search is depth-first and pre-order: a view is checked before its children, and the
		// first match in child order wins. The text must be exactly equal, so other case or extra
		// spaces do not match, and the result is null when nothing in the tree matches.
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
		// Starting at the decor view covers the whole window content, not only the layout set with
		// setContentView.
		return vista(a.getWindow().getDecorView(), clase, texto);
	}

	static void pantalla(Activity activity, String nombre) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The view's laid-out size is used, so this must run after layout; a width or height of 0
		// makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the test run's working directory. mkdirs leaves an existing
		// directory as it is, and a file with the same name is overwritten.
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, nombre + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
