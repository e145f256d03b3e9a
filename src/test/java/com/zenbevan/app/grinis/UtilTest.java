/*
 * Checks Util's periods, date arithmetic, byte formats, battery pruning, Back interval and image
 * hit-testing against fixed inputs under Robolectric. The calls that need a context use the
 * application context. The battery test writes rows through SQLDB and reads them back, and the
 * Back test rewrites the stored timestamp in shared preferences between calls.
 */
package com.zenbevan.app.grinis;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of Util that the jobs rest on: periods, dates, byte formats, the battery clean-up,
 * the Back interval and the taps on images.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	Context app = RuntimeEnvironment.getApplication();

	/**
	 * clear() zeroes every time field, so the result is midnight with no stray milliseconds; the
	 * month is taken 1-based and shifted to Calendar's 0-based month, so dia(2026, 12, 31) sets
	 * month 11.
	 */
	static Calendar dia(int año, int mes, int dia) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(año, mes - 1, dia);
		return c;
	}

	static String fecha(Calendar c) {
		return new SimpleDateFormat("yyMMdd").format(c.getTime());
	}

	static Calendar calendario(String fecha) throws ParseException {
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat("yyMMdd").parse(fecha));
		return c;
	}

	@Test
	public void periodosDeCadaTipo() {
		// Month from the 1st, at a month's end
		assertArrayEquals(new String[] { "261201", "261231" }, Util.periodo(0, 0, dia(2026, 12, 31)));
		// Month from the 15th, across a year
		assertArrayEquals(new String[] { "261215", "270114" }, Util.periodo(0, 14, dia(2027, 1, 3)));
		// Month from the 31st, clamped to a shorter month
		assertArrayEquals(new String[] { "260228", "260330" }, Util.periodo(0, 30, dia(2026, 3, 15)));
		// April has 30 days, so the next start clamps to 30 Apr and the period ends the day before
		// it.
		assertArrayEquals(new String[] { "260331", "260429" }, Util.periodo(0, 30, dia(2026, 3, 31)));
		// Week from Monday and from Sunday, across a year (1 Jan 2027 is a Friday)
		assertArrayEquals(new String[] { "261228", "270103" }, Util.periodo(1, 0, dia(2027, 1, 1)));
		// Offset 0 starts the week on Monday 28 Dec and offset 6 on Sunday 27 Dec, each ending six
		// days later.
		assertArrayEquals(new String[] { "261227", "270102" }, Util.periodo(1, 6, dia(2027, 1, 1)));
		// Type 2 returns the given day as both start and end.
		assertArrayEquals(new String[] { "261231", "261231" }, Util.periodo(2, 0, dia(2026, 12, 31)));
	}

	@Test
	public void fechas() throws Exception {
		assertEquals("270101", Util.suma_dias("261231", 1));
		// 2026 is not a leap year, so going back one month from the 31st lands on 28 Feb.
		assertEquals("260228", Util.suma_meses("260331", -1));
		assertEquals("251215", Util.suma_meses("260115", -1));
		assertEquals("16 Dec", Util.parseFecha(app, "261216", 0, 0));
		assertEquals("16 Dec 26", Util.parseFecha(app, "xx261216093000", 2, 2));
		try {
			// Month 13 and day 32 must raise ParseException, so the date is not rolled forward.
			Util.suma_dias("261332", 1);
			fail();
		} catch (ParseException e) {
		}
		String[] ahora = Util.dame_fecha();
		// The first part is today's six-character yyMMdd, so the second part has nine characters,
		// the same width as the time written by the battery test.
		assertEquals(15, (ahora[0] + ahora[1]).length());
		assertEquals(ahora[0], new SimpleDateFormat("yyMMdd").format(Calendar.getInstance().getTime()));
	}

	@Test
	public void formatosDeBytes() {
		assertArrayEquals(new String[] { "500.0", "B" }, Util.parseBytes(500));
		// Each unit is 1024 of the one below: 1536 / 1024 = 1.5 KB and 1572864 / 1048576 = 1.5 MB.
		assertArrayEquals(new String[] { "1.5", "KB" }, Util.parseBytes(1536));
		assertArrayEquals(new String[] { "1.5", "MB" }, Util.parseBytes(1572864));
		// With 0 decimals, 1.5 rounds to 2.
		assertArrayEquals(new String[] { "2", "MB" }, Util.parseBytes(1572864, 0));
		assertArrayEquals(new String[] { "3.0", "GB" }, Util.parseBytes(3L << 30));
		// 2 << 40 bytes is 2048 GB, so GB is the largest unit used.
		assertArrayEquals(new String[] { "2048.0", "GB" }, Util.parseBytes(2L << 40));
	}

	@Test
	public void limpiezaDeBateriaGuardaLoReciente() {
		SQLiteDatabase db = new SQLDB(app, SQLDB.db, null, 1).getWritableDatabase();
		SimpleDateFormat f = new SimpleDateFormat("yyMMdd");
		Calendar c = Calendar.getInstance();
		// Rows 8 and 6 days old; only the newer one (CARGA 80) must survive, so the cut-off falls
		// between them.
		c.add(Calendar.DAY_OF_MONTH, -8);
		SQLDB.insert_bateria(db, f.format(c.getTime()), "120000000", 90, 1);
		c.add(Calendar.DAY_OF_MONTH, 2);
		SQLDB.insert_bateria(db, f.format(c.getTime()), "120000000", 80, 0);
		Util.limpiaBateriaBD(app);
		android.database.Cursor cur = new SQLDB(app, SQLDB.db, null, 1).getReadableDatabase().rawQuery("SELECT CARGA FROM BATERIA", null);
		assertEquals(1, cur.getCount());
		cur.moveToNext();
		assertEquals(80, cur.getInt(0));
	}

	@Test
	public void atrasCadaTresMinutos() {
		assertTrue(Util.checkBackSpace(app));
		assertFalse(Util.checkBackSpace(app));
		// 179 s ago is still refused and 181 s ago is allowed, pinning the interval at three
		// minutes.
		app.getSharedPreferences(Util.PREFS, 0).edit().putLong(Util.TIEMPO_BACKSPACE, System.currentTimeMillis() - 179000).commit();
		assertFalse(Util.checkBackSpace(app));
		app.getSharedPreferences(Util.PREFS, 0).edit().putLong(Util.TIEMPO_BACKSPACE, System.currentTimeMillis() - 181000).commit();
		assertTrue(Util.checkBackSpace(app));
	}

	@Test
	public void toquesSobreUnaImagenEscalada() {
		// 90x90 at 100,200, drawn at half size: 45x45 at 50,100
		Util.BmpDraw luz = new Util.BmpDraw(app, "Datos/Seccion/luz_ON.png", 100, 200);
		// Scaling halves both position and size, and the hit area is inclusive: 50..95 by
		// 100..145.
		luz.scale(0.5f, 0.5f);
		assertTrue(luz.pulsado(50, 100));
		assertTrue(luz.pulsado(95, 145));
		assertFalse(luz.pulsado(49, 120));
		assertFalse(luz.pulsado(70, 146));
		assertFalse(luz.pulsado(100, 200));
		// A margin of 1 widens the area by half the drawn size on each side
		assertTrue(luz.pulsado(28, 78, 1));
		// Half the drawn 45 is 22.5, so the area spans 27.5..117.5 by 77.5..167.5; 28 and 167 fall
		// inside, 27 and 168 outside.
		assertTrue(luz.pulsado(117, 167, 1));
		assertFalse(luz.pulsado(27, 120, 1));
		assertFalse(luz.pulsado(70, 168, 1));
	}
}
