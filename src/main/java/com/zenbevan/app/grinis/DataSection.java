/*
 * Shows a full-screen view of one period's data use, either mobile or Wi-Fi: a bar per day, three
 * figure panels, an ad banner at the bottom and a help overlay shown on first launch or on
 * request. The activity keeps the on-screen state in its fields: mode, selected bar and period
 * bounds. Every change goes through montaLayout, which builds a new My_view from those values;
 * My_view reloads the period's day data on each onDraw. onTouchEvent hit-tests the regions of the
 * current My_view and then changes the state or opens the period dialog, whose rows MyAdapter
 * draws. Taps within 500 ms of the last handled one are ignored.
 */
package com.zenbevan.app.grinis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DataSection extends Activity 
{
	/**
	 * The drawing view now on screen. montaLayout replaces it on every rebuild, so hit tests and
	 * onDestroy always work on the latest instance.
	 */
	My_view mv;
	
	/**
	 * 0 shows mobile data and 1 shows Wi-Fi. Tapping the matching light sets it, and My_view
	 * copies it at construction.
	 */
	int modo = 0;
	/**
	 * 1-based index of the highlighted day bar, with 0 meaning no bar is selected; the same rule
	 * as selectBarra's result.
	 */
	int select = 0;
	
	/**
	 * Period bounds as the date strings from Util.periodo_actual; they are passed unchanged to
	 * My_view and the period dialog.
	 */
	String fecha_ini = "";
	String fecha_fin = "";
	
	private StartAppAd startAppAd = new StartAppAd(this);
	Banner startAppBanner;
	
	RelativeLayout rl;
	/**
	 * elapsedRealtime of the last handled tap. onTouchEvent compares against it to drop taps that
	 * come too soon.
	 */
	long tiempoEspera;
 	/**
 	 * Text scale factor from Util; every pixel text size on this screen is multiplied by it.
 	 */
 	float escala_texto;
 	/**
 	 * False while the help overlay is on screen; the next tap or back press hides the overlay and
 	 * sets it true.
 	 */
 	Boolean ayudaInicial = false;
 	DrawAyudaInicial ai;
 	/**
 	 * Black with alpha 0xAA, so the help overlay darkens the screen but leaves it visible.
 	 */
 	int translucido = Color.parseColor("#AA000000");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Runs before montaLayout creates the Banner.
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
				
		// Starts the background service only when Util reports it is not already running, so
		// repeated opens don't start it again.
		if (!Util.isMyServiceRunning(ServiceGrini.class, this))
    		startService(new Intent(this,  ServiceGrini.class));
					
		requestWindowFeature(Window.FEATURE_NO_TITLE);  // quitamos el titulo
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
    	// Index 0 is the period start and index 1 its end; the screen opens on the current period.
    	String[] periodo = Util.periodo_actual(this);
    	fecha_ini = periodo[0];
    	fecha_fin = periodo[1];
    	
    	// The help flag is saved as true at once on first launch, so the overlay appears only
    	// then; ayudaInicial stays false for this session, so montaLayout still adds the overlay
    	// now.
    	SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
    	ayudaInicial = settings.getBoolean("HELP0BDATASECTION", false);
    	if (!ayudaInicial)
		{
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("HELP0BDATASECTION", true);
    		editor.commit();
    	}
    	escala_texto = Util.escala_tipo_letra();
    	
    	// First build uses mode 0 (mobile) and select 0 (no bar highlighted).
    	montaLayout(modo, select, fecha_ini, fecha_fin);
	}
	
	/**
	 * Builds a new view tree every time: the data view, the banner pinned to the bottom centre,
	 * and the help overlay when ayudaInicial is false. The order of addView sets stacking, so the
	 * overlay is added last and covers both. The new My_view starts from the given values and
	 * re-reads preferences when it draws.
	 */
	private void montaLayout(int modo, int select, String fecha_ini, String fecha_fin)
	{
		rl = new RelativeLayout(this);
		mv = new My_view(this, modo, select, fecha_ini, fecha_fin);
		rl.addView(mv);
		startAppBanner = new Banner(this);
		RelativeLayout.LayoutParams bannerParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(startAppBanner, bannerParameters);
		if (!ayudaInicial)
		{
			ai = new DrawAyudaInicial(this);
			rl.addView(ai);
		}
		setContentView(rl);
	}
	@Override    
	protected void onDestroy() 
	{
		super.onDestroy();
		// Releases the bitmaps that the current My_view constructor created; this list has to
		// follow any bitmap added to or removed from My_view.
		mv.btnConfigBmp.destroy();
		mv.fondo.destroy();
		mv.btnCompartirBmp.destroy();
		mv.iconoDatos.destroy();
		mv.griniPanel1.destroy();
		mv.griniPanel2.destroy();
		mv.griniPanel3.destroy();
		mv.panelGrande1.destroy();
		mv.panelGrande2.destroy();
		mv.panelGrande3.destroy();
		mv.panelGrafica.destroy();
		mv.luzMovil.destroy();
		mv.luzWifi.destroy();
		mv.flecha.destroy();
		mv.zonaBarras.destroy();
		mv.zonaPeriodo.destroy();
		mv.info.destroy();
	}
	@Override
    protected void onResume() 
	{
        // Passes the lifecycle call on to the ad object so it can resume or pause with the
        // activity.
        startAppAd.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() 
    {
        startAppAd.onPause();
        super.onPause();
    }
    @Override
    public void onBackPressed() 
    {
    	// Only when Util.checkBackSpace returns true does the ad object also get the back press.
    	if (Util.checkBackSpace(this))
    		startAppAd.onBackPressed();
    	
    	// While help is shown, back only hides it; a second back press reaches super.onBackPressed
    	// and leaves.
    	if (!ayudaInicial)
	    {
    		ai.setVisibility(View.INVISIBLE);
    		ayudaInicial = true;
	    }
	    else
	    {
	    	super.onBackPressed();
	    }
    }
    @Override 
    public boolean onTouchEvent(MotionEvent e)
    {
    	// no pulsamos el boton si se ha pulsado hace menos de 500ms
    	if((SystemClock.elapsedRealtime() - tiempoEspera) > 500)     
        {
    		int x = (int) e.getX();
    		int y = (int) e.getY();
    		// Only ACTION_DOWN acts; moves and releases fall straight through to super.
    		if (e.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			// While help is shown, the first tap only hides it; no region reacts, and the 500
    			// ms gate doesn't start.
    			if (!ayudaInicial)
	    		{
		    		ai.setVisibility(View.INVISIBLE);
		    		ayudaInicial = true;
	    		}
	    		else
	    		{
    			// Share and config exclude each other through else. All later tests are separate
    			// ifs, so one tap can match several regions where they overlap.
    			if (mv.btnCompartirBmp.pulsado(x, y))
    			{
    				Util.saveScreen(this, getWindowManager(), mv);
    			}
    			else
    				if (mv.btnConfigBmp.pulsado(x, y))
    				{
    					Intent intent = new Intent(this, ConfigSection.class);
    					startActivity(intent);
    				}
    			// A tap on a light changes only the mode and rebuilds; the selected bar and the
    			// period are kept.
    			if (mv.luzMovil.pulsado(x, y, 1))
    			{
    				modo = 0;
    				montaLayout(modo, select, fecha_ini, fecha_fin);
    			}
    			if (mv.luzWifi.pulsado(x, y, 1))
    			{
    				modo = 1;
    				montaLayout(modo, select, fecha_ini, fecha_fin);
    			}
    			if (mv.zonaBarras.pulsado(x, y))
    			{
    				// Tapping the highlighted bar again clears it; any other bar becomes the
    				// highlight. With select 5, a tap on bar 5 gives 0 and a tap on bar 7 gives 7.
    				if (mv.selectBarra(x) == select)
    					select = 0;
    				else
    					select = mv.selectBarra(x);
    				montaLayout(modo, select, fecha_ini, fecha_fin);
    			}
    			if (mv.zonaPeriodo.pulsado(x, y, 1))
    			{
    				// Reads the first recorded day and the period type from preferences, 0 when
    				// unset. Only the first six digits of the day are kept before it is compared
    				// numerically with period ends below.
    				SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
    				long primerDia = settings.getLong(Util.DIA1, 0);
    				int tipoPeriodo = settings.getInt(Util.TIPO_PERIODO, 0);
    				primerDia = Long.parseLong(String.valueOf(primerDia).substring(0, 6));    				
    				
    				// Labels and date pairs are added in step, so the dialog's which index picks
    				// the matching pair from periodos.
    				List<String>strings = new ArrayList<String>();
			    	final List<String[]>periodos = new ArrayList<String[]>();
  			      	
			    	String[] periodoActual = Util.periodo_actual(this);
			    	String f_ini = periodoActual[0];
			    	String f_fin = periodoActual[1];
			    	
			    	// Walks back one period at a time from the current one. Each new end is the
			    	// day before the old start. The new start is a month before the old start for
			    	// type 0, six days before the new end for type 1 (a seven-day span), and the
			    	// new end itself for type 2 (a one-day span). Any other type leaves the start
			    	// as it was.
			    	while (Long.parseLong(f_fin) >= primerDia)
			    	{
			    		String[] datos = {f_ini, f_fin};
			    		strings.add(Util.parseFecha(this, f_ini, 0, 2) + " / " + Util.parseFecha(this, f_fin, 0, 2));
			    		periodos.add(datos);
			    		try
						{
							f_fin = Util.suma_dias(f_ini, -1);
							switch (tipoPeriodo)
							{
								case 0:
									f_ini = Util.suma_meses(f_ini, -1);
									break;
		
								case 1:
									f_ini = Util.suma_dias(f_fin, -6);
									break;
		
								case 2:
									f_ini= f_fin;
									break;
		
								default:
									break;
								}
						}
						catch (ParseException e1)
						{
							e1.printStackTrace();
						}
			    	}
			    	String items[] = strings.toArray(new String[strings.size()]);
			    	
      		      	AlertDialog.Builder builder = new AlertDialog.Builder(this);
      		      	// Rows use 80 units of text, scaled by the text factor and the view's
      		      	// horizontal scale, in black on the dark dialog background set below.
      		      	builder.setAdapter( new MyAdapter(getApplicationContext(), R.layout.custom_spinner_10dp, items, (int)(80 * escala_texto * mv.escalaX), "#000000"), new DialogInterface.OnClickListener() 
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	// Picking a row sets the new period bounds and rebuilds. select is
			            	// kept, and My_view clears it if it falls beyond the new period's day
			            	// count.
			            	fecha_ini = periodos.get(which)[0];
			            	fecha_fin = periodos.get(which)[1];
			        		montaLayout(modo, select, fecha_ini, fecha_fin);
			            }
			        });
			        
			        AlertDialog dialog = builder.create();
			        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3E453F")));
			        dialog.show();
    			}
    			
    			// Toggles the stored panel-2 choice: 0 becomes 1, and any other value becomes 0.
    			// My_view reads it in onDraw, so the rebuild shows the other figure.
    			if (mv.panelGrande2.pulsado(x, y))
    			{
    				SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
    				int panel2 = 0;
    				if (settings.getInt(Util.PANELDATOS2, 0) == 0)
    					panel2 =1;
    				else
    					panel2 =0;
    				SharedPreferences.Editor editor = settings.edit();
    		    	editor.putInt(Util.PANELDATOS2, panel2);
    		    	editor.commit();
    		    	
    		    	montaLayout(modo, select, fecha_ini, fecha_fin);
    			}
    			
    			// Puts the help overlay back on top of the current layout without rebuilding; the
    			// next tap or back press hides it again.
    			if (mv.info.pulsado(x, y))
    			{
    				ayudaInicial = false;
    				ai = new DrawAyudaInicial(this);
    				rl.addView(ai);
    			}
    			
    			// Set only after a handled tap, which starts the 500 ms gate checked at the top.
    			tiempoEspera = SystemClock.elapsedRealtime();
	    	}
    			
    		}// action down
    	}// tiempo
	    
		return super.onTouchEvent(e);
    }
	/**
	 * Help overlay drawn in a 1080×1920 design space and stretched to the view size, so it lines
	 * up over My_view's regions.
	 */
	class DrawAyudaInicial extends View
	{
		Paint paint = new Paint();
		float escalaX;
		float escalaY;
		
		public DrawAyudaInicial(Context context) 
		{
			super(context);
			paint.setColor(Color.WHITE);
			setBackgroundColor(translucido);
		}
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Example: a 720×1280 view gives scales of 0.667 on both axes and a stroke of about
			// 6.7 px.
			escalaX = (float)w/1080;
			escalaY = (float)h/1920;
			paint.setStrokeWidth(10 * escalaX);
		}
		/**
		 * Draws a pointer from the first point to the second, with a dot on the first; both points
		 * are in design units.
		 */
		private void pintaLinea(float x1, float y1, float x2, float y2, Canvas canvas)
		{
			canvas.drawLine(x1 * escalaX, y1 * escalaY, x2 * escalaX, y2 * escalaY, paint);
			canvas.drawCircle(x1 * escalaX, y1 * escalaY, 20 * escalaX, paint);
		}
		@Override
		public void onDraw(Canvas canvas)
		{
			// The dots sit near the mobile and Wi-Fi lights, which My_view places around x 150 and
			// 620 at y 330; the lines lead up toward the mode text drawn at y 210.
			pintaLinea(196, 378, 296, 270, canvas);
			pintaLinea(666, 378, 566, 270, canvas);
			
			pintaLinea(300, 600, 400, 600, canvas);
			pintaLinea(416, 914, 416, 970, canvas);
			pintaLinea(540, 1390, 540, 1480, canvas);

			Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_movil_wifi), 429, 210, escalaX, escalaY, "#FFFFFF", (int)(60*escala_texto), true);
			
			Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_datos_barra1), 420, 570, escalaX, escalaY, "#FFFFFF", (int)(60*escala_texto), false);
			Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_datos_barra2), 420, 610, escalaX, escalaY, "#FFFFFF", (int)(60*escala_texto), false);
			Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_datos_barra3), 420, 650, escalaX, escalaY, "#FFFFFF", (int)(60*escala_texto), false);
			
			Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_periodo), 540, 990, escalaX, escalaY, "#FFFFFF", (int)(60*escala_texto), true);
			
			Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_cons_medio_recomendado1), 540, 1500, escalaX, escalaY, "#FFFFFF", (int)(60*escala_texto), true);
			Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_cons_medio_recomendado2), 540, 1540, escalaX, escalaY, "#FFFFFF", (int)(60*escala_texto), true);
		}
	}
	
	/**
	 * Draws the data screen from design coordinates taken from the background bitmap's original
	 * size. It keeps its own copies of mode, selection and period from the constructor, so the
	 * activity must build a new view to show changes.
	 */
	class My_view extends View
    {
		float escalaX = 1.0f;
    	float escalaY = 1.0f;
    	int modo = 0;
    	int select = 0;
    	/**
    	 * Day count of the period, set on each onDraw; selectBarra and the bar layout divide by
    	 * it.
    	 */
    	int numDias = 0;
    
		String luzOn = "Datos/Seccion/luz_ON.png";
		String luzOff = "Datos/Seccion/luz_OFF.png";
		String colorTitulo = "#314526";
		String colorTituloOff = "#868686";
		
		String s_luzMovil = luzOn;
		String s_luzWifi = luzOn;
		
		String fechaini = "";
		String fechafin = "";
		
		Util.BmpDraw fondo;
		Util.BmpDraw btnConfigBmp;
		Util.BmpDraw btnCompartirBmp;
		Util.BmpDraw iconoDatos;
		Util.BmpDraw panelGrafica;
		Util.BmpDraw zonaBarras;
		Util.BmpDraw zonaPeriodo;
		Util.BmpDraw panelGrande1;
		Util.BmpDraw griniPanel1;
		Util.BmpDraw panelGrande2;
		Util.BmpDraw griniPanel2;
		Util.BmpDraw panelGrande3;
		Util.BmpDraw griniPanel3;
		Util.BmpDraw flecha;
		String colorTituloMovil;
		String colorTituloWifi;
		Util.BmpDraw luzMovil;
		Util.BmpDraw luzWifi;
		Util.BmpDraw info;
		
		/**
		 * Left margin and gap between bars in screen pixels, set in onDraw and read by
		 * selectBarra, so hit tests match the last drawing.
		 */
		int offset0 = 0;
		int separacionBarras = 0;
		
    	public My_view(Context context, int imodo, int iselect, String fecha_ini, String fecha_fin)
    	{
    		super(context);
    		modo = imodo;
    		select = iselect;
    		fechaini = fecha_ini;
    		fechafin = fecha_fin;
    		
    		fondo = new Util.BmpDraw(getContext(), "fondo_menu.jpg", 1, 1);
    		btnConfigBmp = new Util.BmpDraw(getContext(), "boton_config.png", 830, 1);
    		btnCompartirBmp = new Util.BmpDraw(getContext(), "boton_compartir.png", 40, 1);
    		iconoDatos = new Util.BmpDraw(getContext(), "Datos/Seccion/icono_datos.png", 409, 30);
    		panelGrafica = new Util.BmpDraw(getContext(), "Datos/Seccion/panel_grafica.png", 41, 300);
    		zonaBarras = new Util.BmpDraw(getContext(), "Datos/Seccion/zona_barras.png", 101, 507);
    		zonaPeriodo = new Util.BmpDraw(getContext(), "Datos/Seccion/zona_periodo.png", 368, 888);
    		panelGrande1 = new Util.BmpDraw(getContext(), "Bateria/Seccion/panel_grande.png", 41, 1026);
    		griniPanel1 = new Util.BmpDraw(getContext(), "Datos/Seccion/grini_panel1.png", 51, 1001);
    		panelGrande2 = new Util.BmpDraw(getContext(), "Bateria/Seccion/panel_grande.png", 41, 1268);
    		griniPanel2 = new Util.BmpDraw(getContext(), "Datos/Seccion/grini_panel2.png", 51, 1243);
    		panelGrande3 = new Util.BmpDraw(getContext(), "Bateria/Seccion/panel_grande.png", 41, 1510);
    		griniPanel3 = new Util.BmpDraw(getContext(), "Datos/Seccion/grini_panel3.png", 56, 1475);
    		flecha = new Util.BmpDraw(getContext(), "Datos/Seccion/flecha_periodo.png", 380, 900);
    		// The mode decides which light image is ON and which title is dark green, with the
    		// other title grey.
    		if (modo == 0)
    		{
    			s_luzMovil = luzOn;
    			s_luzWifi = luzOff;
    			colorTituloMovil = colorTitulo;
    			colorTituloWifi = colorTituloOff;
    		}
    		else
    		{
    			s_luzMovil = luzOff;
    			s_luzWifi = luzOn;
    			colorTituloMovil = colorTituloOff;
    			colorTituloWifi = colorTitulo;
    		}
    		
    		luzMovil = new Util.BmpDraw(getContext(), s_luzMovil, 150, 330);
    		luzWifi = new Util.BmpDraw(getContext(), s_luzWifi, 620, 330);
    		info = new Util.BmpDraw(getContext(), "Config/icono_info.png", 629, 220);
    	}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Every bitmap gets the same view-to-background ratio; a background 1080 wide shown in
			// a 720-wide view scales everything by 0.667.
			escalaX  = (float)w / fondo.getOw();
			escalaY = (float)h / fondo.getOh();
			 fondo.scale(escalaX, escalaY);
			 btnConfigBmp.scale(escalaX, escalaY);
			 btnCompartirBmp.scale(escalaX, escalaY);
			 iconoDatos.scale(escalaX, escalaY);
			 panelGrande1.scale(escalaX, escalaY);
			 griniPanel1.scale(escalaX, escalaY);
			 panelGrande2.scale(escalaX, escalaY);
			 griniPanel2.scale(escalaX, escalaY);
			 panelGrande3.scale(escalaX, escalaY);
			 griniPanel3.scale(escalaX, escalaY);
			 panelGrafica.scale(escalaX, escalaY);
			 zonaBarras.scale(escalaX, escalaY);
			 zonaPeriodo.scale(escalaX, escalaY);
			 flecha.scale(escalaX, escalaY);
			 luzMovil.scale(escalaX, escalaY);
			 luzWifi.scale(escalaX, escalaY);
			 info.scale(escalaX, escalaY);
		}
		@Override
		protected void onDraw(Canvas canvas) 
		{
			super.onDraw(canvas);
			Paint paint = new Paint();
			String colorDatos = "#FEEE3F";
			String colorInactivo = "#6A6D68";
			String colorDesplegable = "#FFFFFF";
			
			int pxTitulo = (int) (80 * escala_texto);
			int pxTituloG = (int) (100 * escala_texto);
			int pxDatos = (int) (100 * escala_texto);
			int pxDesplegable = (int) (80 * escala_texto);
			int pxMini = (int) (60 * escala_texto);
			
			String[] datoPanel1;
			String tituloPanel1;
			
			String[] datoPanel2;
			String tituloPanel2;
			
			String s_dia_mayor_consumo;
			
				// Period data is loaded again on every draw, so it always reflects what
				// ConsumoPeriodo returns at that moment.
				Util.ConsumoPeriodo cp = new Util.ConsumoPeriodo(getContext(), fechaini, fechafin);
				List<Util.DatosDia> data = cp.getData();
				numDias = cp.getNumDias();
				
				Util.StatPeriodo stat;
				if (modo == 0)
					stat = cp.getStatMovil();
				else
					stat = cp.getStatWifi();
					
				SharedPreferences settings = getContext().getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
				// Data cap from preferences, 0 when unset, which makes the recommended figure 0.
				long maxData = settings.getLong(Util.MAXDATA, 0);
				
				String[] s_barra = {"", ""};
				String consumoMedio[] = Util.parseBytes(stat.media);
				// Recommended daily use is the cap split evenly over the period's days: a cap of
				// 3,000,000,000 bytes over 30 days gives 100,000,000 per day before formatting.
				String consumoRecomendado[] = Util.parseBytes(maxData / numDias);
				String mayorConsumo[] = Util.parseBytes(stat.maxConsumo, 0);
				String consumoTotal[] = Util.parseBytes(stat.totalConsumo);
				
				canvas.drawBitmap(fondo.getBmp(), fondo.getX(), fondo.getY(), paint);
				canvas.drawBitmap(btnConfigBmp.getBmp(), btnConfigBmp.getX(), btnConfigBmp.getY(), paint);		
				
				canvas.drawBitmap(btnCompartirBmp.getBmp(), btnCompartirBmp.getX(), btnCompartirBmp.getY(), paint);
				
				canvas.drawBitmap(iconoDatos.getBmp(), iconoDatos.getX(), iconoDatos.getY(), paint);
				
				canvas.drawBitmap(panelGrafica.getBmp(), panelGrafica.getX(), panelGrafica.getY(), paint);	
				
				canvas.drawBitmap(luzMovil.getBmp(), luzMovil.getX(), luzMovil.getY(), paint);
				Util.pintaTexto(getContext(), canvas, getString(R.string.title_section_movil), 255, 340, escalaX, escalaY, colorTituloMovil, pxTituloG, false);
				
				canvas.drawBitmap(luzWifi.getBmp(), luzWifi.getX(), luzWifi.getY(), paint);
				Util.pintaTexto(getContext(), canvas, getString(R.string.title_section_wifi), 725, 340, escalaX, escalaY, colorTituloWifi, pxTituloG, false);
				
				Util.pintaTexto(getContext(), canvas, getString(R.string.title_section_periodo), 90, 893, escalaX, escalaY, colorTitulo, pxTitulo, false);
				
				canvas.drawBitmap(flecha.getBmp(), flecha.getX(), flecha.getY(), paint);
				// Each parseBytes or date result is joined with spaces wrapped in small tags,
				// giving a narrower gap in the rendered text.
				Util.pintaTexto(getContext(), canvas, Util.parseFecha(getContext(), fechaini, 0, 0) + "<small> </small>/<small> </small>" +  Util.parseFecha(getContext(), fechafin, 0, 0),
						730, 890, escalaX, escalaY, colorDesplegable, pxDesplegable, true, true);
				Util.pintaTexto(getContext(), canvas, Util.parseFecha(getContext(), fechaini, 0, 0), 110, 810, escalaX, escalaY, colorDesplegable, pxMini, false);
				Util.pintaTexto(getContext(), canvas, Util.parseFecha(getContext(), fechafin, 0, 0), 820, 810, escalaX, escalaY, colorDesplegable, pxMini, false);
				
				/*************PANEL 1****************/////////
				canvas.drawBitmap(panelGrande1.getBmp(), panelGrande1.getX(), panelGrande1.getY(), paint);
				canvas.drawBitmap(griniPanel1.getBmp(), griniPanel1.getX(), griniPanel1.getY(), paint);	
				
				tituloPanel1 = getString(R.string.title_section_consumo_total_periodo);
				datoPanel1 = consumoTotal;
				
				Util.pintaTexto(getContext(), canvas, tituloPanel1, 250, 1046, escalaX, escalaY, colorTitulo, pxTitulo, false);
				Util.pintaTexto(getContext(), canvas, datoPanel1[0] + "<small> </small>" + datoPanel1[1], 600, 1116, escalaX, escalaY, colorDatos, pxDatos, true , true);
				/*************FIN PANEL 1****************/////////		
				
				/*************PANEL 2****************/////////
				canvas.drawBitmap(panelGrande2.getBmp(), panelGrande2.getX(), panelGrande2.getY(), paint);
				canvas.drawBitmap(griniPanel2.getBmp(), griniPanel2.getX(), griniPanel2.getY(), paint);
				
				datoPanel2 = new String[2];
				datoPanel2[0] = "";
				datoPanel2[1] = "";
				tituloPanel2 = "";
				// Case 1 shows the recommended figure only in mobile mode; Wi-Fi falls back to the
				// average. Any stored value other than 0 or 1 leaves the title and figures blank.
				switch (settings.getInt(Util.PANELDATOS2, 0))
				{
					case 0:
						tituloPanel2 = getString(R.string.title_section_consumo_medio_periodo);
						datoPanel2 = consumoMedio;
						break;
						
					case 1:
						if (modo == 0)
						{
							tituloPanel2 = getString(R.string.title_section_consumo_recomendado);
							datoPanel2 = consumoRecomendado;
						}
						else
						{
							tituloPanel2 = getString(R.string.title_section_consumo_medio_periodo);
							datoPanel2 = consumoMedio;
						}
						break;
				}

				Util.pintaTexto(getContext(), canvas, tituloPanel2, 250, 1288, escalaX, escalaY, colorTitulo, pxTitulo, false);
				Util.pintaTexto(getContext(), canvas, datoPanel2[0] + "<small> </small>" + datoPanel2[1] + "/" + getString(R.string.dia), 600, 1358, escalaX, escalaY, colorDatos, pxDatos, true, true);
				/*************FIN PANEL 2****************/////////	
				
				/*************PANEL 3****************/////////
				canvas.drawBitmap(panelGrande3.getBmp(), panelGrande3.getX(), panelGrande3.getY(), paint);
				canvas.drawBitmap(griniPanel3.getBmp(), griniPanel3.getX(), griniPanel3.getY(), paint);	
				
				s_dia_mayor_consumo = "";
				// The peak day is added only when diaMax is longer than two characters; otherwise
				// only the amount is shown.
				if (stat.diaMax.length() > 2)
				{
					s_dia_mayor_consumo="/" + Util.parseFecha(getContext(), stat.diaMax, 0, 0).replace(" ", "<small> </small>");	
				}
	
				Util.pintaTexto(getContext(), canvas, getString(R.string.title_section_mayor_consumo), 250, 1530, escalaX, escalaY, colorTitulo, pxTitulo, false);
				Util.pintaTexto(getContext(), canvas, mayorConsumo[0] + "<small> </small>" + mayorConsumo[1] + s_dia_mayor_consumo, 600, 1600, escalaX, escalaY, colorDatos, pxDatos, true, true);			
				/*************FIN PANEL 3****************/////////
				
				// consumo maximo en MB, ampliado para dejar margen sobre la barra mas alta
				float valorMaximo = stat.maxConsumo * (zonaBarras.getOh() / (zonaBarras.getOh() - 24.0F) / 1024 / 1024);
				// Rounds up to the next multiple of 10 MB: 37.4 gives 40, exactly 40.0 gives 50,
				// and 0 gives 10, so the divisor below is never zero.
				int maximaEscala = (int)(valorMaximo / 10 + 1) * 10;
				float espacioBase = 4;
				
				// A 4-unit design gap scaled to screen pixels.
				separacionBarras = (int) (espacioBase * escalaX);
				// The zone width minus numDias + 1 gaps is split over the days, and the unused
				// remainder is centred. With W 900, gap 4 and 30 days, the width is (900 − 124) /
				// 30 = 25 and offset0 is (900 − 29 × 30) / 2 = 15.
				int anchoBarras = (zonaBarras.getW() - separacionBarras * (numDias +1)) / numDias;
				offset0 = (zonaBarras.getW() - (separacionBarras + anchoBarras) * numDias) / 2;
				
				float altoBarra = -100;
				float xBarra = 0;
				float yBarra = 0;
				long valorBarra = 0;
				String diaBarra = "";
				// A selection left over from a longer period is cleared so no tooltip is drawn for
				// a missing day.
				if (select > numDias)
					select = 0;
				for (int i=0; i < numDias; i++)
				{
					// The selected bar is drawn grey and all others yellow.
					if (i == select -1)
						paint.setColor(Color.parseColor(colorInactivo));
					else
						paint.setColor(Color.parseColor(colorDatos));
					
					Util.DatosDia datos = data.get(i);
					
					if (modo == 0)
						valorBarra = datos.rxMob + datos.txMob;
					else
						valorBarra = datos.rxWifi + datos.txWifi;
					
					// Bytes become MB, then a share of the scale times the zone's original height:
					// 20 MB on a 40 MB scale with a 300-unit zone gives 150 design units. getO*
					// values are in design units and are multiplied by the scale, while getX,
					// getY, getW and getH are used directly as screen values.
					altoBarra = (float)valorBarra / 1024 / 1024;
					altoBarra = altoBarra / maximaEscala * zonaBarras.getOh();
					xBarra = zonaBarras.getX() + (separacionBarras + anchoBarras) * i + separacionBarras + offset0;
					// A zero-height bar starts at the zone bottom, so its rectangle has no height.
					if (altoBarra > 0)
						yBarra = (zonaBarras.getOy() + zonaBarras.getOh()- altoBarra) * escalaY;
					else
						yBarra = zonaBarras.getY() + zonaBarras.getH();
					canvas.drawRect(xBarra, yBarra, xBarra + anchoBarras, zonaBarras.getY() + zonaBarras.getH(), paint);
					// Stores the selected bar's formatted amount and day for the tooltip drawn
					// after the loop.
					if (i == select -1)
					{
						s_barra = Util.parseBytes(valorBarra);
						diaBarra = datos.dia;
					}
				}
				Util.pintaTexto(getContext(), canvas, maximaEscala + " MB", 875, 484, escalaX, escalaY, colorDatos, pxMini, true);
				
				// The tooltip is 30% of the zone wide and 80 units tall at the zone's top-left. It
				// moves to the right edge when the selected bar is in the left half, so it doesn't
				// cover that bar: with 30 days, bar 10 puts it on the right.
				if (select != 0)
				{	
					int xTextoBarra0 = zonaBarras.getOx() + (int)espacioBase;
					int yTextoBarra0 = zonaBarras.getOy() + (int)(espacioBase * 5);
					int xTextoBarra1 = xTextoBarra0 + zonaBarras.getOw() * 30 / 100;
					int yTextoBarra1 = yTextoBarra0 + 80;
					if (select <= numDias/2)
					{
						xTextoBarra0 = zonaBarras.getOx() + zonaBarras.getOw() - (int)espacioBase - (xTextoBarra1 - xTextoBarra0);
						xTextoBarra1 = zonaBarras.getOx() + zonaBarras.getOw() - (int)espacioBase ;
					}
					paint.setColor(Color.parseColor(colorDesplegable));
					canvas.drawRect(xTextoBarra0 * escalaX, yTextoBarra0 * escalaY, xTextoBarra1 * escalaX, yTextoBarra1 * escalaY, paint);
					paint.setColor(Color.parseColor(colorInactivo));
					// A grey box inset by 4 units inside the white one, which leaves a white
					// border.
					canvas.drawRect((xTextoBarra0 + espacioBase) * escalaX, (yTextoBarra0 + espacioBase) * escalaY, (xTextoBarra1 - espacioBase) * escalaX, (yTextoBarra1 - espacioBase) * escalaY, paint);
					Util.pintaTexto(getContext(), canvas, Util.parseFecha(getContext(), diaBarra, 0, 0), (int)(xTextoBarra0 +2 * espacioBase), (int)(yTextoBarra0 +espacioBase), escalaX, escalaY, colorDesplegable, pxMini, false);
					Util.pintaTexto(getContext(), canvas, s_barra[0] + s_barra[1], (int)(xTextoBarra0 + 2 * espacioBase), (int)(yTextoBarra0 + espacioBase + 30), escalaX, escalaY, colorDesplegable, pxMini, false);
				}
				
				// The info icon is drawn last so nothing covers it; the activity's tap test on it
				// opens the help overlay.
				canvas.drawBitmap(info.getBmp(), info.getX(), info.getY(), paint);
			}
			
		public int selectBarra(int x)
		{
			// Returns a 1-based bar index, where 0 in select means no bar is selected. It divides
			// by bar plus gap, the zone width less both margins per day. With x=250, getX=100,
			// offset0=15, gap 4, W=900 and 30 days: 131/29+1 = 5. Taps left of the first bar
			// truncate toward zero and still give 1.
			return  (x - mv.zonaBarras.getX() - offset0 - separacionBarras) / ((mv.zonaBarras.getW() - 2 * offset0) / numDias) + 1;
		}
    }
	
	/**
	 * Period-dialog rows: each row inflates the custom spinner layout and sets the app typeface,
	 * the given pixel size and the given colour on its text view.
	 */
	public class MyAdapter extends ArrayAdapter 
	{
		String tvColor;
		String[] list;
		int px_size;
	    public MyAdapter(Context context, int textViewResourceId,   String[] objects, int px, String color) 
	    {
	        super(context, textViewResourceId, objects);
	        list = objects;
	        px_size = px;
	        tvColor = color;
	    }

	    public View getCustomView(int position, View convertView, ViewGroup parent) 
	    {
	       // A new row is inflated on every call and convertView is not reused.
	       LayoutInflater inflater = getLayoutInflater();
	       View layout = inflater.inflate(R.layout.custom_spinner_10dp, parent, false);

	       TextView tvList= (TextView) layout.findViewById(R.id.tvList2);
	       Typeface type = Util.tipo_letra(getBaseContext());
	       tvList.setTypeface(type);
	       tvList.setText(list[position]);
	       tvList.setTextSize(TypedValue.COMPLEX_UNIT_PX, px_size);
	       tvList.setTextColor(Color.parseColor(tvColor));
	       if (position == 0)
	       {
	    	   tvList.setTextSize(TypedValue.COMPLEX_UNIT_PX, px_size);
	    	   tvList.setTextColor(Color.parseColor(tvColor));
	       }

	       return layout;
	    }
	    /**
	     * The dropdown and closed forms share one row builder, so both look the same.
	     */
	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) 
	    {
	       return getCustomView(position, convertView, parent);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	       return getCustomView(position, convertView, parent);
	    }
	  }
}
