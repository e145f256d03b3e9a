/*
 * Renders the data-usage home-screen widget as one bitmap. pinta lays out an offscreen My_view at
 * 620x450. Its onDraw compares the period's total from Util with the limit stored under
 * Util.MAXDATA, then draws a colored rounded background, the base image, a gauge arrow rotated by
 * the usage and the total in megabytes. updateAppWidget attaches a click that opens DataSection
 * and pushes the views to one id; onUpdate does this for each id given, and DataWidgetUpdate for
 * every placed instance.
 */
package com.zenbevan.app.grinis;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of Widget for Data Section of Grinis.
 */
public class DataWidget extends AppWidgetProvider {

	public static String ACTION = "ACTION_BATTERY";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {

		// There may be multiple widgets active, so update all of them
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
			
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, DataSection.class);
			intent.setAction(ACTION);
			// The same intent and request code for every id mean one PendingIntent opening
			// DataSection serves all instances.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			RemoteViews views_d = pinta(context);
			views_d.setOnClickPendingIntent(R.id.widget_data_fondo, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views_d);		
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// Only a broadcast whose action equals ACTION starts DataSection, in a new task because
		// the context is not an activity.
		if (intent.getAction().equals(ACTION)){
			Intent intent_data = new Intent(context.getApplicationContext(), DataSection.class);
			intent_data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent_data);
		}
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, 
			int appWidgetId) {

		Intent intent = new Intent(context, DataSection.class);
		intent.setAction(ACTION);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		RemoteViews views = pinta(context);
		views.setOnClickPendingIntent(R.id.widget_data_fondo, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	static RemoteViews pinta(Context context){
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_data);
		My_view my_view = new My_view(context);

		// arranca el View
		my_view.measure(620, 450);
		// layout() sets the size and runs onSizeChanged, so the scale factors are ready before
		// getDrawingCache renders the view.
		my_view.layout(0, 0, 620, 450);
		my_view.setDrawingCacheEnabled(true);
		Bitmap bitmap = my_view.getDrawingCache();
		views.setImageViewBitmap(R.id.widget_data_fondo, bitmap);

		return views;
	}

	static class My_view extends View{
		int i = 0;
		int j = 1;
		String si = "";
		String sj = "";

		/**
		 * Reference size of the widget art; at the 620x450 that pinta uses, both scale factors are
		 * 1.
		 */
		int w_fondo = 620;
		int h_fondo = 450;
		float escalaX = 1;
		float escalaY = 1;

		long total;

		Util.BmpDraw datos = new Util.BmpDraw(getContext(), "Datos/widget_datos_base.png", -30, -80);
		Util.BmpDraw flecha = new Util.BmpDraw(getContext(), "Datos/flecha_widget_datos_expand.png", 1, 300);

		public My_view(Context context) {
			super(context);
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			escalaX = w / (float)w_fondo;
			escalaY = h / (float)h_fondo;

			datos.scale(escalaX,escalaY);
			flecha.scale(escalaX, escalaY);
		}

		@Override
		public void onDraw(Canvas canvas){
			Paint paint = new Paint();

			SharedPreferences settings = getContext().getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
			// An unset limit reads as 1, so any total of at least 1 pushes the gauge to its 180
			// cap.
			long maxData = settings.getLong(Util.MAXDATA, 1);
			total = Util.consumo_total_datos_periodo(getContext());

			// Maps usage onto 0–180 degrees: 500 MB used of a 1000 MB limit gives 0.5 × 180 = 90.
			int level_datos = (int) ((total / (double)maxData) * 180);

			String color_raya = "#c73b1c";
			
			// Later checks override earlier ones, giving color bands below 91, 91–140, 141–155,
			// 156–168, and 169 and above. A level of 90 takes the first band.
			if (level_datos < 169)
				color_raya = "#dd9514";
			if (level_datos < 156)
				color_raya = "#f6db0c";
			if (level_datos < 141)
				color_raya = "#c4d620";
			if (level_datos < 91)
				color_raya = "#95bc22";
			
			int giro;
			// The arrow turns in 10-degree steps and stops at 180: 95 gives 90, and 250 gives 180.
			if(level_datos > 180)
				giro = 180;
			else
				giro = (level_datos / 10) * 10;

			paint.setColor(Color.parseColor(color_raya));

			paint.setTextSize(140*escalaY);
			sj = String.valueOf(j);
			if (j<10)
				sj = "0" + sj;

			// Dibujamos el rectangulo de fondo            
			RectF rectJ = new RectF(0,0,w_fondo * escalaX,h_fondo * escalaY);
			// The rounded rectangle fills the whole scaled widget in the band color already set on
			// paint. The base image is drawn over it.
			canvas.drawRoundRect(rectJ, 25 * escalaX, 25 * escalaY, paint);

			canvas.drawBitmap(datos.getBmp(), datos.getX(), datos.getY(), paint);

			Matrix mtx_flecha = new Matrix();
			// Rotates the arrow about its own center, then moves it to (175,195) in reference
			// coordinates scaled to the view.
			mtx_flecha.postRotate(giro, flecha.getW()/2, flecha.getH()/2);
			mtx_flecha.postTranslate(175 * escalaX,195 * escalaY);
			canvas.drawBitmap(flecha.getBmp(), mtx_flecha, new Paint());

			// The total is divided by 1024 twice and left-padded with dim zeros to four digits.
			// For example, 52,428,800 gives 50, shown as 00 followed by 50. A value of 10000 or
			// more gets no padding.
			int i_total = (int) (total/1024/1024);
			String t_total = String.valueOf(i_total);
			String t_ceros = "";
			for(int i=0;i<4-t_total.length();i++)
				t_ceros = t_ceros+"0";
			Util.pintaTexto(getContext(),canvas,"<font color='#282824'>"+t_ceros+"</font><font color='#F1CA00'>"+t_total+"</font>" +
					"<font color='#545553'>.</font><font color='#F1CA00'>MB</font>",310,330-8,escalaX,escalaY,"#B9FF00",100,true);
		}
	}
}
