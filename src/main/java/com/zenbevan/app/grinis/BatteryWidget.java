/*
 * Renders the battery home-screen widget as a single bitmap. pinta lays out an offscreen My_view
 * at 624x534, and its onDraw reads the battery level and charging state through Util, then paints
 * the base, a level bar, an optional charge bolt, the percentage and a level-dependent animation
 * frame. updateAppWidget puts that bitmap in the widget layout with a click that opens
 * BatterySection and pushes it to one widget id. onUpdate does this for each id the system passes,
 * and BatteryWidgetUpdate does it for every placed instance.
 */
package com.zenbevan.app.grinis;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of Widget for Battery Section of Grinis.
 */
public class BatteryWidget extends AppWidgetProvider {

	public static String ACTION = "ACTION_DATA";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// There may be multiple widgets active, so update all of them
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
			
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, BatterySection.class);
			intent.setAction(ACTION);
			// The intent and request code are the same for every id, so all instances share one
			// PendingIntent that opens BatterySection directly.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			RemoteViews views_b = pinta(context);
			views_b.setOnClickPendingIntent(R.id.widget_battery_fondo, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views_b);			
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// Only a broadcast whose action equals ACTION starts BatterySection. It runs in a new task
		// because the start comes from a context that is not an activity.
		if (intent.getAction().equals(ACTION)){
			Intent intent_data = new Intent(context.getApplicationContext(), BatterySection.class);
			intent_data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent_data);
		}
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		Intent intent = new Intent(context, BatterySection.class);
		intent.setAction(ACTION);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		RemoteViews views = pinta(context);
		views.setOnClickPendingIntent(R.id.widget_battery_fondo, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	static RemoteViews pinta(Context context){
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_battery);
		My_view my_view = new My_view(context);

		// arranca el View
		my_view.measure(524+100, 534);
		// layout() gives the view its size, which runs onSizeChanged and sets the scale factors
		// before getDrawingCache draws onDraw into the bitmap. The drawing cache must be enabled
		// first.
		my_view.layout(0, 0, 524+100, 534);
		my_view.setDrawingCacheEnabled(true);
		Bitmap bitmap = my_view.getDrawingCache();
		views.setImageViewBitmap(R.id.widget_battery_fondo, bitmap);

		return views;
	}

    static class My_view extends View{
    	int i = 0;
    	float escalaX = 1;
    	float escalaY = 1;
    	Util.BmpDraw bateria = new Util.BmpDraw(getContext(), "Bateria/widget_bateria_base.png", 1, 1);
    	Util.BmpDraw barraBateria = new Util.BmpDraw(getContext(), "Bateria/Barras/widget_bateria_barra_100.png", 1, 1);
    	Util.BmpDraw animBateria = new Util.BmpDraw(getContext(), "Bateria/Bateria100/bateria100_frame_01.png", 53, 80);
		Util.BmpDraw rayoCarga = new Util.BmpDraw(getContext(), "Bateria/rayo_carga_I.png", 356+50, 157);

    	public My_view(Context context) {
			super(context);
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			// The view size is divided by the base image's getOw/getOh, so a 624-wide view over a
			// base of width 312 gives escalaX 2. All four images share these factors.
			escalaX = w / (float) bateria.getOw();
			escalaY = h / (float) bateria.getOh();

			bateria.scale(escalaX, escalaY);
			barraBateria.scale(escalaX, escalaY);
			animBateria.scale(escalaX, escalaY);
			rayoCarga.scale(escalaX, escalaY);
		}

		@Override
		public void onDraw(Canvas canvas){
			Paint paint = new Paint();
			
			int nivel_bateria = Util.nivel_bateria(getContext());
			// Rounds the level up to a multiple of ten to pick a bar asset: 47 gives 46/10=4, then
			// 50; 50 stays 50; 100 stays 100. A level of 0 gives 10, because -1/10 truncates to 0.
			int nivel_barra_bateria = ((nivel_bateria - 1) / 10 + 1) * 10;
			String pathAnim = "Bateria/Bateria100/bateria100_frame_07.png";
			// Later checks override earlier ones. The frame comes from Bateria100 at 86 and above,
			// 80 for 66–85, 60 for 46–65, 40 for 20–45 and 20 below 20.
			if (nivel_bateria < 86)
				pathAnim = "Bateria/Bateria80/bateria80_frame_10.png";
			if (nivel_bateria < 66)
				pathAnim = "Bateria/Bateria60/bateria60_frame_03.png";
			if (nivel_bateria < 46)
				pathAnim = "Bateria/Bateria40/bateria40_frame_01.png";
			if (nivel_bateria < 20)
				pathAnim = "Bateria/Bateria20/bateria20_frame_11.png";

			// Layers go base, bar, charge bolt, text, then the animation frame on top.
			canvas.drawBitmap(bateria.getBmp(), bateria.getX(), bateria.getY(), paint);

			// The bar asset depends on the level. On every draw the old one is destroyed, and a
			// new one is loaded and scaled with the factors from onSizeChanged.
			barraBateria.destroy();
			barraBateria = new Util.BmpDraw(getContext(), "Bateria/Barras/widget_bateria_barra_" + nivel_barra_bateria + ".png", 1, 1);
			barraBateria.scale(escalaX, escalaY);
			canvas.drawBitmap(barraBateria.getBmp(), barraBateria.getX(), barraBateria.getY(), paint);
			
			if(Util.cargando_bateria(getContext()))
				canvas.drawBitmap(rayoCarga.getBmp(), rayoCarga.getX(), rayoCarga.getY(), paint);

			Util.pintaTexto(getContext(), canvas, nivel_bateria+"%", 240-50, 400, escalaX, escalaY, "#B9FF00", 120, true);

			// Below 20 the animation frame moves 8 units from its usual 53.
			int distInd = 0;
			if (nivel_bateria < 20)
				distInd = 8;
			
			animBateria.destroy();
			animBateria = new Util.BmpDraw(getContext(), pathAnim, distInd + 53, 80);
			animBateria.scale(escalaX, escalaY);
			canvas.drawBitmap(animBateria.getBmp(), animBateria.getX(), animBateria.getY(), paint);
		}
    }
}
