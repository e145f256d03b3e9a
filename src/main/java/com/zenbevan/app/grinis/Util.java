package com.zenbevan.app.grinis;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Claves de preferencias, fechas y periodos, formatos, consumo de datos y ayudas de dibujo que
 * comparten todas las pantallas, los widgets, los receptores y el servicio.
 */
public class Util {

	public static final String PREFS = "GrinisPrefs";

	public static final String DIA1 = "DIA1";
	public static final String MAXDATA = "MAXDATA";
	public static final String DATA0 = "DATA0";
	public static final String DIA_INICIO_PERIODO = "DIA_INICIO_PERIODO";
	public static final String TIPO_PERIODO = "TIPO_PERIODO";
	public static final String DATOS_ALERTA_DATOS1 = "DATOS_ALERTA_DATOS1";
	public static final String DATOS_ALERTA_DATOS2 = "DATOS_ALERTA_DATOS2";
	public static final String CARGA_ALERTA_BATERIA = "CARGA_ALERTA_BATERIA";
	public static final String ALERTA_DATOS1 = "ALERTA_DATOS1";
	public static final String ALERTA_DATOS2 = "ALERTA_DATOS2";
	public static final String ALERTA_BATERIA = "ALERTA_BATERIA";
	public static final String FLAG_ALERTA_MAXDATOS = "FLAG_ALERTA_MAXDATOS";
	public static final String FLAG_ALERTA_DATOS1 = "FLAG_ALERTA_DATOS1";
	public static final String FLAG_ALERTA_DATOS2 = "FLAG_ALERTA_DATOS2";
	public static final String FLAG_ALERTA_BATERIA = "FLAG_ALERTA_BATERIA";
	public static final String UDTEMPERATURA = "UDTEMPERATURA";
	public static final String PANELDATOS1 = "PANELDATOS1";
	public static final String PANELDATOS2 = "PANELDATOS2";
	public static final String RATE = "RATE";
	public static final String CARGA = "CARGA";
	public static final String CARGA_OFF = "CARGA_OFF";
	public static final String NUMCONEX = "NUMCONEX";
	public static final String MOBDATARX = "MOBDATARX";
	public static final String MOBDATATX = "MOBDATATX";
	public static final String TOTALDATARX = "TOTALDATARX";
	public static final String TOTALDATATX = "TOTALDATATX";
	// Momento en que checkBackSpace devolvió true por última vez
	static final String TIEMPO_BACKSPACE = "TIEMPO_BACKSPACE";

	static final String FONT = "fonts/DejaVuSans-Bold.ttf";

	/**
	 * {fecha "yyMMdd", hora "HHmmssSSS"} de ahora; unidas forman el número yyMMddHHmmssSSS.
	 */
	public static String[] dame_fecha() {
		Date ahora = new Date();
		return new String[] { new SimpleDateFormat("yyMMdd").format(ahora), new SimpleDateFormat("HHmmssSSS").format(ahora) };
	}

	static Calendar calendario(String fecha) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
		format.setLenient(false);
		Calendar cal = Calendar.getInstance();
		cal.setTime(format.parse(fecha));
		return cal;
	}

	static String fecha(Calendar cal) {
		return new SimpleDateFormat("yyMMdd").format(cal.getTime());
	}

	public static String suma_dias(String fecha, int dias) throws ParseException {
		Calendar cal = calendario(fecha);
		cal.add(Calendar.DAY_OF_MONTH, dias);
		return fecha(cal);
	}

	public static String suma_meses(String fecha, int meses) throws ParseException {
		Calendar cal = calendario(fecha);
		cal.add(Calendar.MONTH, meses);
		return fecha(cal);
	}

	/**
	 * {primer día, último día} (yyMMdd) del periodo que contiene hoy: 0 mes que empieza el día
	 * DIA_INICIO_PERIODO+1 (o el último del mes si es más corto), 1 semana que empieza en el día
	 * DIA_INICIO_PERIODO (0 lunes), 2 solo hoy.
	 */
	public static String[] periodo_actual(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return periodo(settings.getInt(TIPO_PERIODO, 0), settings.getInt(DIA_INICIO_PERIODO, 0), Calendar.getInstance());
	}

	/**
	 * El periodo de periodo_actual que contiene el día hoy.
	 */
	static String[] periodo(int tipo, int inicio, Calendar hoy) {
		Calendar ini = (Calendar) hoy.clone();
		Calendar fin = (Calendar) hoy.clone();
		switch (tipo) {
			case 0:
				int dia = Math.min(inicio + 1, ini.getActualMaximum(Calendar.DAY_OF_MONTH));
				if (ini.get(Calendar.DAY_OF_MONTH) < dia) {
					ini.set(Calendar.DAY_OF_MONTH, 1);
					ini.add(Calendar.MONTH, -1);
				}
				ini.set(Calendar.DAY_OF_MONTH, Math.min(inicio + 1, ini.getActualMaximum(Calendar.DAY_OF_MONTH)));
				fin.setTime(ini.getTime());
				fin.set(Calendar.DAY_OF_MONTH, 1);
				fin.add(Calendar.MONTH, 1);
				fin.set(Calendar.DAY_OF_MONTH, Math.min(inicio + 1, fin.getActualMaximum(Calendar.DAY_OF_MONTH)));
				fin.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case 1:
				// Calendar.MONDAY es 2: días desde el último día de inicio de semana
				int atras = ((ini.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 - inicio + 7) % 7;
				ini.add(Calendar.DAY_OF_MONTH, -atras);
				fin.setTime(ini.getTime());
				fin.add(Calendar.DAY_OF_MONTH, 6);
				break;
			default:
				break;
		}
		return new String[] { fecha(ini), fecha(fin) };
	}

	/**
	 * La fecha yyMMdd que empieza en desde, para mostrar: estilo 0 "16 Dec", estilo 2 "16 Dec 26".
	 */
	public static String parseFecha(Context context, String fecha, int desde, int estilo) {
		String dia = fecha.substring(desde, desde + 6);
		try {
			return new SimpleDateFormat(estilo == 2 ? "d MMM yy" : "d MMM").format(calendario(dia).getTime());
		} catch (ParseException e) {
			return dia;
		}
	}

	public static String[] parseBytes(long bytes) {
		return parseBytes(bytes, 1);
	}

	/**
	 * {número, unidad} en B, KB, MB o GB por pasos de 1024, con decimales cifras decimales.
	 */
	public static String[] parseBytes(long bytes, int decimales) {
		String[] unidades = { "B", "KB", "MB", "GB" };
		double valor = bytes;
		int u = 0;
		while (valor >= 1024 && u < unidades.length - 1) {
			valor /= 1024;
			u++;
		}
		return new String[] { String.format("%." + decimales + "f", valor), unidades[u] };
	}

	static Intent estado_bateria(Context context) {
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public static int nivel_bateria(Context context) {
		Intent bateria = estado_bateria(context);
		return bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / bateria.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	public static boolean cargando_bateria(Context context) {
		int status = estado_bateria(context).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	public static int temperatura_bateria(Context context) {
		return estado_bateria(context).getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
	}

	public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Los receptores BatteryWidgetUpdate y DataWidgetUpdate repintan todos los widgets.
	 */
	public static void actualiza_widgets(Context context) {
		context.sendBroadcast(new Intent(context, BatteryWidgetUpdate.class));
		context.sendBroadcast(new Intent(context, DataWidgetUpdate.class));
	}

	/**
	 * Borra las muestras de batería de hace más de siete días.
	 */
	public static void limpiaBateriaBD(Context context) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -7);
		long limite = Long.parseLong(new SimpleDateFormat("yyMMddHHmmssSSS").format(cal.getTime()));
		SQLDB dbh = new SQLDB(context, SQLDB.db, null, 1);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.execSQL("DELETE FROM " + SQLDB.t_bateria + SQLDB.c_where + SQLDB.f_fecha + SQLDB.c_menor + "?", new Object[] { limite });
		db.close();
	}

	/**
	 * true si han pasado al menos tres minutos desde la última vez que devolvió true.
	 */
	public static boolean checkBackSpace(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long ahora = System.currentTimeMillis();
		if (ahora - settings.getLong(TIEMPO_BACKSPACE, 0) < 180000)
			return false;
		settings.edit().putLong(TIEMPO_BACKSPACE, ahora).commit();
		return true;
	}

	/******************** Consumo de datos ********************/

	public static class DatosDia {
		public String dia;
		public long rxMob, txMob, rxWifi, txWifi;

		DatosDia(String dia) {
			this.dia = dia;
		}
	}

	public static class StatPeriodo {
		public long totalConsumo = 0;
		public long maxConsumo = 0;
		public String diaMax = "";
		public long media = 0;
	}

	/**
	 * Tráfico móvil y wifi por día de un periodo (fechaini y fechafin yyMMdd, ambos incluidos),
	 * sacado de los registros de CAMBIOS y DATOS y de los contadores de ahora.
	 */
	public static class ConsumoPeriodo {
		List<DatosDia> data = new ArrayList<DatosDia>();
		StatPeriodo statMovil;
		StatPeriodo statWifi;

		public ConsumoPeriodo(Context context, String fechaini, String fechafin) {
			String hoy = dame_fecha()[0];
			int diasHastaHoy = 0;
			try {
				for (String dia = fechaini; dia.compareTo(fechafin) <= 0; dia = suma_dias(dia, 1)) {
					data.add(new DatosDia(dia));
					if (dia.compareTo(hoy) <= 0)
						diasHastaHoy++;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			SQLDB dbh = new SQLDB(context, SQLDB.db, null, 1);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT C." + SQLDB.f_fecha + ", T." + SQLDB.f_rx + ", T." + SQLDB.f_tx + ", M." + SQLDB.f_rx + ", M." + SQLDB.f_tx
					+ " FROM " + SQLDB.t_cambios + " C LEFT JOIN " + SQLDB.t_datos + " T ON T." + SQLDB.f_id + " = C." + SQLDB.f_id + " AND T." + SQLDB.f_uid + " = ?"
					+ " LEFT JOIN " + SQLDB.t_datos + " M ON M." + SQLDB.f_id + " = C." + SQLDB.f_id + " AND M." + SQLDB.f_uid + " = ?"
					+ " WHERE C." + SQLDB.f_fecha + " >= ? ORDER BY C." + SQLDB.f_fecha + ", C." + SQLDB.f_id,
					new String[] { SQLDB.fv_total, SQLDB.fv_total_movil, fechaini + "000000000" });
			String diaA = null;
			// Contadores {total rx, total tx, móvil rx, móvil tx} del registro anterior; cero tras
			// un arranque, que no tiene contadores
			long[] a = new long[4];
			try {
				while (c.moveToNext()) {
					long[] b = null;
					if (!c.isNull(1) && !c.isNull(3))
						b = new long[] { c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4) };
					if (diaA != null && b != null)
						acumula(diaA, a, b);
					diaA = c.getString(0).substring(0, 6);
					a = (b == null) ? new long[4] : b;
				}
			} finally {
				c.close();
				db.close();
			}
			// Lo consumido desde el último registro, con los contadores de ahora
			if (diaA != null) {
				long[] movil = SaveData.registroMovil(context);
				acumula(diaA, a, new long[] { Math.max(0, TrafficStats.getTotalRxBytes()), Math.max(0, TrafficStats.getTotalTxBytes()),
						Math.max(0, movil[0]), Math.max(0, movil[1]) });
			}

			statMovil = new StatPeriodo();
			statWifi = new StatPeriodo();
			for (DatosDia d : data) {
				suma(statMovil, d.dia, d.rxMob + d.txMob);
				suma(statWifi, d.dia, d.rxWifi + d.txWifi);
			}
			statMovil.media = statMovil.totalConsumo / Math.max(1, diasHastaHoy);
			statWifi.media = statWifi.totalConsumo / Math.max(1, diasHastaHoy);
		}

		/**
		 * Suma al día de a el tráfico entre a y b; un contador que ha vuelto a empezar cuenta su
		 * propio valor.
		 */
		private void acumula(String dia, long[] a, long[] b) {
			if (dia.compareTo(data.get(0).dia) < 0 || dia.compareTo(data.get(data.size() - 1).dia) > 0)
				return;
			long[] d = new long[4];
			for (int k = 0; k < 4; k++)
				d[k] = (b[k] - a[k] < 0) ? b[k] : b[k] - a[k];
			for (DatosDia dd : data) {
				if (dd.dia.equals(dia)) {
					dd.rxMob += d[2];
					dd.txMob += d[3];
					dd.rxWifi += Math.max(0, d[0] - d[2]);
					dd.txWifi += Math.max(0, d[1] - d[3]);
				}
			}
		}

		private static void suma(StatPeriodo stat, String dia, long consumo) {
			stat.totalConsumo += consumo;
			if (consumo > stat.maxConsumo) {
				stat.maxConsumo = consumo;
				stat.diaMax = dia;
			}
		}

		public int getNumDias() {
			return data.size();
		}

		public List<DatosDia> getData() {
			return data;
		}

		public StatPeriodo getStatMovil() {
			return statMovil;
		}

		public StatPeriodo getStatWifi() {
			return statWifi;
		}
	}

	/**
	 * Datos móviles (RX+TX) del periodo actual.
	 */
	public static long consumo_total_datos_periodo(Context context) {
		String[] periodo = periodo_actual(context);
		return new ConsumoPeriodo(context, periodo[0], periodo[1]).getStatMovil().totalConsumo;
	}

	/******************** Dibujo ********************/

	/**
	 * Imagen de assets colocada en (x, y) en los píxeles de diseño de la pantalla; scale la
	 * lleva, junto con su posición, al tamaño real.
	 */
	public static class BmpDraw {
		Bitmap original, bmp;
		int ox, oy, ow, oh;
		int x, y, w, h;

		public BmpDraw(Context context, String asset, int x, int y) {
			original = bmp = getBitmapFromAsset(context, asset);
			ox = this.x = x;
			oy = this.y = y;
			ow = w = original.getWidth();
			oh = h = original.getHeight();
		}

		public void scale(float escalaX, float escalaY) {
			w = Math.max(1, (int) (ow * escalaX));
			h = Math.max(1, (int) (oh * escalaY));
			x = (int) (ox * escalaX);
			y = (int) (oy * escalaY);
			bmp = Bitmap.createScaledBitmap(original, w, h, true);
		}

		public boolean pulsado(int px, int py) {
			return pulsado(px, py, 0);
		}

		/**
		 * El área se ensancha por cada lado margen veces la mitad del ancho y del alto.
		 */
		public boolean pulsado(int px, int py, int margen) {
			int mx = margen * w / 2;
			int my = margen * h / 2;
			return px >= x - mx && px <= x + w + mx && py >= y - my && py <= y + h + my;
		}

		public void destroy() {
			bmp.recycle();
			original.recycle();
		}

		public Bitmap getBmp() {
			return bmp;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getW() {
			return w;
		}

		public int getH() {
			return h;
		}

		public int getOx() {
			return ox;
		}

		public int getOy() {
			return oy;
		}

		public int getOw() {
			return ow;
		}

		public int getOh() {
			return oh;
		}
	}

	public static void pintaTexto(Context context, Canvas canvas, String texto, int x, int y, float escalaX, float escalaY, String color, int px,
			boolean centrado) {
		pintaTexto(context, canvas, texto, x, y, escalaX, escalaY, color, px, centrado, false);
	}

	/**
	 * Pinta texto (HTML sencillo) con la letra de la aplicación, px píxeles de diseño de alto, con
	 * su borde superior en y y su borde izquierdo (o su centro) en x; sombra pinta antes una copia
	 * negra 4 píxeles más a la derecha y abajo.
	 */
	public static void pintaTexto(Context context, Canvas canvas, String texto, int x, int y, float escalaX, float escalaY, String color, int px,
			boolean centrado, boolean sombra) {
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setTypeface(tipo_letra(context));
		paint.setTextSize(px * escalaX);
		CharSequence html = Html.fromHtml(texto);
		int ancho = (int) Math.ceil(Layout.getDesiredWidth(html, paint)) + 1;
		float x0 = centrado ? x * escalaX - ancho / 2f : x * escalaX;
		if (sombra) {
			SpannableStringBuilder negro = new SpannableStringBuilder(html);
			for (ForegroundColorSpan span : negro.getSpans(0, negro.length(), ForegroundColorSpan.class))
				negro.removeSpan(span);
			paint.setColor(Color.BLACK);
			dibuja(canvas, negro, paint, ancho, x0 + 4 * escalaX, (y + 4) * escalaY);
		}
		paint.setColor(Color.parseColor(color));
		dibuja(canvas, html, paint, ancho, x0, y * escalaY);
	}

	private static void dibuja(Canvas canvas, CharSequence texto, TextPaint paint, int ancho, float x, float y) {
		StaticLayout layout = new StaticLayout(texto, paint, ancho, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		canvas.save();
		canvas.translate(x, y);
		layout.draw(canvas);
		canvas.restore();
	}

	// La letra se lee de assets una sola vez; pintaTexto la pide en cada texto de cada onDraw
	private static Typeface letra;

	public static Typeface tipo_letra(Context context) {
		if (letra == null)
			letra = Typeface.createFromAsset(context.getAssets(), FONT);
		return letra;
	}

	/**
	 * Escala de letra elegida por el usuario, que los tamaños en píxeles no tendrían en cuenta.
	 */
	public static float escala_tipo_letra() {
		return Resources.getSystem().getConfiguration().fontScale;
	}

	public static int[] screenDim(WindowManager wm) {
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return new int[] { size.x, size.y };
	}

	public static Bitmap getBitmapFromAsset(Context context, String path) {
		try {
			InputStream is = context.getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fondo redondeado y claro, con borde, sobre el que se lee el texto negro del botón.
	 */
	public static void fondoBoton(Button boton, int radio, int borde) {
		GradientDrawable fondo = new GradientDrawable();
		fondo.setColor(Color.parseColor("#FEEE3F"));
		fondo.setCornerRadius(radio);
		fondo.setStroke(borde, Color.parseColor("#314526"));
		boton.setBackgroundDrawable(fondo);
	}

	/**
	 * Botón compartir: guarda la vista como PNG en Pictures y abre el selector para compartirla.
	 */
	public static void saveScreen(Activity activity, WindowManager wm, View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, "Grinis-" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(share, activity.getString(R.string.app_name)));
	}
}
