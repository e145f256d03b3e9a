/*
 * Shows the app's main screen: a full-screen custom view that draws a background, a battery widget
 * and a data-usage widget with looping frame animations, with an ad banner at the bottom. onCreate
 * stacks My_view, the banner, a first-run help overlay (DrawAyudaInicial) and, when a stored
 * launch counter reaches 5, a rating overlay built by Valora, all inside one RelativeLayout. It
 * also starts ServiceGrini if that service is not already running. Touches are hit-tested against
 * My_view's bitmaps to share the screen, open the config, battery or data sections, or show the
 * help again. The ayudaInicial flag decides whether a touch or a back press only dismisses the
 * help. My_view caches its static layer in fondoFijo, rebuilds it at most every 30 s or when
 * onResume zeroes the timestamp, and redraws about ten times per second by scheduling its own
 * invalidation.
 */
package com.zenbevan.app.grinis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbevan.app.grinis.Util.BmpDraw;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;

public class MainMenu extends Activity {

	private StartAppAd startAppAd = new StartAppAd(this);
	
	RelativeLayout rl;
	My_view mv;
	/**
	 * Time of the last handled ACTION_DOWN, from SystemClock.elapsedRealtime; onTouchEvent ignores
	 * events that come less than 500 ms after it.
	 */
	long tiempoEspera;
	DrawAyudaInicial ai;
	/**
	 * False while the help overlay ai is on screen, so the next touch or back press hides it
	 * instead of acting; true once it has been dismissed or was already seen.
	 */
	Boolean ayudaInicial=false;
    /**
     * Written by DrawAyudaInicial.onSizeChanged and read by its drawing; Valora uses its own local
     * scales and My_view has its own fields.
     */
    float escalaX = 1.0f;
    float escalaY = 1.0f;
	float escala_texto;
	/**
	 * Semi-transparent backdrop shared by the help overlay and the rating overlay.
	 */
	int translucido =Color.parseColor("#AA000000");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
		
		// Starts the background service only when Util reports it is not already running, so
		// repeated launches don't start it again.
		if(!Util.isMyServiceRunning(ServiceGrini.class, this))
			startService(new Intent(this, ServiceGrini.class));
		
		//Pantalla completa
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request and the fullscreen flag are applied before setContentView further
		// down, which Android requires for window features.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		rl = new RelativeLayout(this);
		mv = new My_view(this);
		// Children draw in the order they are added, so the banner and any overlay added later
		// appear on top of the main view.
		rl.addView(mv);
	    escala_texto = Util.escala_tipo_letra();

	    Banner startAppBanner = new Banner(this);
	    
	    RelativeLayout.LayoutParams bannerParameters = 
	        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
	                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
	    bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    rl.addView(startAppBanner, bannerParameters);
	    
	    //zona de codigo para la información inicial de la aplicacion
	    SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
		// The key is missing on first run, so the default false shows the help; it is saved as
		// true at once, so later launches skip it even if the user never taps.
		ayudaInicial = settings.getBoolean("HELP0MAINMENU", false);
	    if (!ayudaInicial){
	    	ai = new DrawAyudaInicial(this);
	    	rl.addView(ai);
			SharedPreferences.Editor editor = settings.edit();
			//guarda que ya tiene informacion inicial
			editor.putBoolean("HELP0MAINMENU", true);
	     	editor.commit();
	    }
	    setContentView(rl);
	    
		// Launch counter with default 2: launches 1 to 3 store 3, 4 and 5, launch 4 reads 5, shows
		// the dialog and stores 1, then launches 5 to 8 count up again and launch 9 shows it. The
		// value 99 means never ask.
		int rate= settings.getInt(Util.RATE, 2);
	    if (rate==5){
	    	//Aqui se muestra un cartel para informar al cliente de que  valore la aplicacion si así lo quiere
	    	rate=0;
	    	// The rating overlay is added after setContentView, so it sits above the help overlay
	    	// and the banner.
	    	rl.addView(Valora());
	    	
	    }
	    if (rate!=99){
	    	//Aqui se guarda el número de inicios de aplicacion para controlar cuando se muestra el rate.
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(Util.RATE, rate+1);
	     	editor.commit();
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
	    startAppAd.onResume();
	    // tiempoFondoFijo = 0 makes the next onDraw rebuild the cached background, so battery and data
	    // values are fresh after returning.
	    mv.tiempoFondoFijo=0;
	    // Restarts the data animation at frame 1; i is left as is.
	    mv.j=1;
	    super.onResume();
	}

	@Override
	protected void onPause() {
	    startAppAd.onPause();
	    super.onPause();
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
    	//destruye todos los bitmaps
		mv.fondo.destroy();
		mv.btnConfigBmp.destroy();
		mv.btnCompartirBmp.destroy();
		mv.bateria.destroy();
		mv.barraBateria.destroy();
		mv.animBateria.destroy();
		mv.datos.destroy();
		mv.flecha.destroy();
		mv.animDatos.destroy();
		mv.info.destroy();
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		
		float x = event.getX();
		float y = event.getY();
		Intent intent;

		// Debounce: tiempoEspera is only updated after a handled ACTION_DOWN, so taps within 500
		// ms of the previous one are dropped.
		if(SystemClock.elapsedRealtime()-tiempoEspera>500){
			// While the help is showing, any event, not just ACTION_DOWN, hides it, and the
			// debounce timestamp is not touched.
			if (!ayudaInicial){
				// The overlay stays in the layout, and tapping info adds a new one on top.
				ai.setVisibility(View.INVISIBLE);
				ayudaInicial=true;
			}else{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Hit tests run in this order and the first bitmap that claims the point wins;
					// coordinates are truncated to int pixels.
					if (mv.btnCompartirBmp.pulsado((int)x,(int)y)){
						Util.saveScreen(this, getWindowManager(), mv);
					}else if (mv.btnConfigBmp.pulsado((int)x,(int)y)){
						intent = new Intent(MainMenu.this, ConfigSection.class);
				        startActivity(intent);
					}else if (mv.bateria.pulsado((int)x,(int)y)){
						intent = new Intent(MainMenu.this, BatterySection.class);
				        startActivity(intent);
					}else if   (mv.datos.pulsado((int)x,(int)y)){
						intent = new Intent(MainMenu.this, DataSection.class);
				        startActivity(intent);
					}else if   (mv.info.pulsado((int)x,(int)y,1)){
						ayudaInicial=false;
						ai = new DrawAyudaInicial(this);
				    	rl.addView(ai);
					}
					// Set after every ACTION_DOWN, even one that hits no button.
					tiempoEspera=SystemClock.elapsedRealtime();
				}
			}
		}
	    return super.onTouchEvent(event);
	}

	//Si la ayuda inicial esta visible, el boton atras la oculta en vez de salir
	@Override
	public void onBackPressed() {
		
	    if (Util.checkBackSpace(this))
	    	startAppAd.onBackPressed();
		// When the help is visible, back only hides it; the activity closes only on a back press
		// while it is hidden.
		if (!ayudaInicial){
			ai.setVisibility(View.INVISIBLE);
			ayudaInicial=true;
		}else{
			super.onBackPressed(); // Call the superclass implementation to exit the activity
		}
	}

	//Se construye el cartel para valorar la aplicacion
	private RelativeLayout Valora() {
		// Sizes come from a 1080x1920 design scaled to the real screen; on a 720x1280 screen both
		// scales are about 0.667, so design x 140 becomes 93 px.
		int [] dim = Util.screenDim(getWindowManager());
		float escalaX = dim[0] / 1080f;
		float escalaY = dim[1] / 1920f;
		Typeface type = Util.tipo_letra(getBaseContext());
		RelativeLayout rl = new RelativeLayout(this);
		// The overlay fills the screen, so its translucent background covers the whole menu.
		RelativeLayout.LayoutParams rlp= new RelativeLayout.LayoutParams((int)(1080*escalaX), (int)(1920*escalaY));
		rl.setBackgroundColor(translucido);
		rl.setLayoutParams(rlp);
		ImageView fondo = new ImageView(this);
		fondo.setImageBitmap(Bitmap.createScaledBitmap(Util.getBitmapFromAsset(getBaseContext(),"Config/fondo_opciones.jpg"), (int) (800 * escalaX), (int) (500 * escalaY), true));	
		// The padding centers the 800x500 panel in a full-size view: 140+800+140 = 1080 and
		// 710+500+710 = 1920 design pixels.
		fondo.setPadding((int) (140*escalaX),(int) (710*escalaY),(int) (140*escalaX),(int) (710*escalaY));
		rl.addView(fondo);

    	TextView tv= new TextView(this);
    	tv.setGravity(Gravity.CENTER_HORIZONTAL);
    	tv.setPadding((int) (160*escalaX),(int) (730*escalaY),(int) (160*escalaX),(int) (710*escalaY));
    	tv.setTypeface(type);
    	tv.setTextColor(Color.parseColor("#FEEE3F"));
    	tv.setText(getResources().getString(R.string.ratemessage));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (60*escala_texto*escalaX));
		// A black copy of the message, shifted 4 design pixels right and down and added before tv,
		// so it draws underneath as a shadow.
		TextView tvs= new TextView(this);
    	tvs.setGravity(Gravity.CENTER_HORIZONTAL);
    	tvs.setPadding((int) (164*escalaX),(int) (734*escalaY),(int) (156*escalaX),(int) (706*escalaY));
    	tvs.setTypeface(type);
    	tvs.setTextColor(Color.parseColor("#000000"));
    	tvs.setText(getResources().getString(R.string.ratemessage));
        tvs.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (60*escala_texto*escalaX));
        rl.addView(tvs);
        rl.addView(tv);
		LinearLayout llh= new LinearLayout(this);
		RelativeLayout.LayoutParams rlph= new RelativeLayout.LayoutParams((int)(800*escalaX), (int)(150*escalaY));
		llh.setLayoutParams(rlph);
		llh.setOrientation(LinearLayout.HORIZONTAL);
		llh.setGravity(Gravity.CENTER_HORIZONTAL);
		llh.setX((int) (140*escalaX));
		llh.setY((int) (1060*escalaY));
		// With a weight sum of 3 and each button weighted 1 in boton, the three buttons split the
		// 800-pixel row into equal thirds.
		llh.setWeightSum(3f);
		int size=(int) (50*escala_texto*escalaX);
		// Here rl is the local overlay, which shadows the activity's field, so the click handlers
		// hide only this overlay. Never stores 99, which stops the counter in onCreate.
		Button bt1=boton(getBaseContext(),llh,getResources().getString(R.string.never),size,type,new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(Util.RATE, 99);
		     	editor.commit();
				rl.setVisibility(View.INVISIBLE);
			}
		});
		Button bt2=boton(getBaseContext(),llh,getResources().getString(R.string.rate),size,type,new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens the URI held in the valora string resource. The counter is left as
				// onCreate saved it, so it keeps counting and the dialog can appear again.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.valora)));
				startActivity(i);
				rl.setVisibility(View.INVISIBLE);
			}
		});
		Button bt3=boton(getBaseContext(),llh,getResources().getString(R.string.later),size,type,new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Storing 5 makes the next onCreate read 5, so the dialog is shown again on the
				// very next launch.
				editor.putInt(Util.RATE, 5);
				editor.commit();
				rl.setVisibility(View.INVISIBLE);
			}
		});
		Util.fondoBoton(bt1, (int)(8*escalaX),(int)(8*escalaX));
		Util.fondoBoton(bt3, (int)(8*escalaX),(int)(8*escalaX));
		Util.fondoBoton(bt2, (int)(8*escalaX),(int)(8*escalaX));
		rl.addView(llh);
		return rl;
	}
	
	private Button boton(Context contexto, LinearLayout llh, String texto, int tamaño, Typeface type, OnClickListener ocl){
		// FILL_PARENT with weight 1.0 lets the weights share the row's width equally among the
		// buttons.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
		Button boton= new Button(contexto);
		boton.setTypeface(type);
		boton.setText(texto);
		boton.setTextColor(Color.BLACK);
		boton.setOnClickListener(ocl);
		boton.setLayoutParams(llp);
		boton.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamaño);
		llh.addView(boton);
		return boton;
		
	}	
	
	@SuppressLint("DrawAllocation")
	class DrawAyudaInicial extends View{
    	Paint paint = new Paint();
    	public DrawAyudaInicial(Context context) {
			super(context);
			paint.setColor(Color.WHITE);
			setBackgroundColor(translucido);

		}
    	@Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
    		super.onSizeChanged(w, h, oldw, oldh);
    		// These assign the activity's escalaX and escalaY, since this class declares none of
    		// its own; onDraw relies on them being set before the first draw.
    		escalaX = (float)w / 1080;
    		escalaY = (float)h / 1920;
    		paint.setStrokeWidth(10f*escalaX);
    	}
    	
    	@Override
    	public void onDraw(Canvas canvas) {
    		// Each line runs from a dot near a control to the point where its caption is drawn;
    		// coordinates are design pixels.
    		pintaLinea(140, 200, 280, 200, canvas);
    		pintaLinea(930, 180, 930, 280, canvas);
			pintaLinea(540, 630, 540, 860, canvas);
			pintaLinea(540, 1270, 540, 1540, canvas);
			pintaLinea(120, 1650, 200, 1650, canvas);
    		Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_comparte_grinis), 300, 180, escalaX, escalaY, "#FFFFFF",(int) (escala_texto*60),false);
    		Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_opciones), 930, 300, escalaX, escalaY, "#FFFFFF",(int) (escala_texto*60),true);
    		Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_info_bateria), 540, 880, escalaX, escalaY, "#FFFFFF",(int) (escala_texto*60),true);
    		Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_info_datos), 540, 1560, escalaX, escalaY, "#FFFFFF",(int) (escala_texto*60),true);
    		Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_info_info), 220, 1630, escalaX, escalaY, "#FFFFFF",(int) (escala_texto*60),false);
		}
		private void pintaLinea(float x1, float y1, float x2, float y2,Canvas canvas){
			// Draws the segment and a dot of design radius 20 at its start point, both with the
			// white paint and the stroke width set in onSizeChanged.
			canvas.drawLine(x1*escalaX, y1*escalaY, x2*escalaX, y2*escalaY, paint);
			canvas.drawCircle(x1*escalaX, y1*escalaY, 20*escalaX, paint);
		}
    }
    
    @SuppressLint("DrawAllocation")
	class My_view extends View{
        /**
         * i indexes fotogramasBateria from 0; j is the 1-based data frame number, zero-padded to
         * two digits when the file name is built.
         */
        int i=0;
        int j=1;
        String si="";
        String sj="";
        float escalaX = 1.0f;
        float escalaY = 1.0f;
        /**
         * Each array is a playback order of two-digit frame suffixes; repeated entries hold a
         * frame, and the rising-then-falling runs make the animation swing back and forth.
         */
        String[] bateria100={"01","02","03","04","05","06","07","07","06","05","04","03","02"};
        String[] bateria80={"01","01","01","01","01","02","03","04","03","02","03","04","03","02","01","05","06","07","08","09","10","09","08","07","08","09","10","09","08","07","06","05"};
        String[] bateria60={"01","01","01","01","01","02","03","03","02","01","04","05","05","04","01","06","07","08","08","07","06","01","09","10","11","11","10","09"};
        String[] bateria40={"01","01","01","01","01","02","03","04","05","06","07","08","07","06","05","04","03","02"};
        String[] bateria20={"01","02","03","04","05","06","07","08","09","10","11","12","13","14","13","12","11","10","09","08","07","06","05","04","03","02"};
        String[] fotogramasBateria;
        String griniBateria;
        String griniDatos;
        int numFotogramasDatos;
        long total=0;
        Canvas canvasFijo;
        Bitmap fondoFijo;
        long tiempo1;
        long tiempo2;
        int level=0;
        /**
         * Time of the last rebuild of the static layer; 0 forces a rebuild on the next draw.
         */
        long tiempoFondoFijo;
        /**
         * Arrow angle in degrees, in steps of 10 from 0 to 180, derived from data usage.
         */
        int giro=0;
        	//Bitmaps fijos
        BmpDraw fondo = new BmpDraw(getContext(),"fondo_menu.jpg",1,1);
   		BmpDraw btnConfigBmp = new BmpDraw(getContext(), "boton_config.png",830,1);
   		BmpDraw btnCompartirBmp = new BmpDraw(getContext(), "boton_compartir.png",40,1);
   		BmpDraw bateria= new BmpDraw(getContext(), "Bateria/widget_bateria_base.png",230,320);
   		BmpDraw barraBateria= new BmpDraw(getContext(), "Bateria/Barras/widget_bateria_barra_100.png",230,320);
   		BmpDraw animBateria= new BmpDraw(getContext(), "Bateria/Bateria100/bateria100_frame_01.png",283,400);
        BmpDraw rayoCarga= new BmpDraw(getContext(), "Bateria/rayo_carga_I.png",636,477);
   		BmpDraw datos= new BmpDraw(getContext(), "Datos/widget_datos_base.png",202,900);
   		BmpDraw flecha= new BmpDraw(getContext(), "Datos/flecha_widget_datos_expand.png",202,275);
   		BmpDraw animDatos= new BmpDraw(getContext(), "Datos/Datos100/Datos_100_frame_01.png",283,400);
		BmpDraw info = new BmpDraw(getContext(),"Config/icono_info.png",67,1600);
   		
        public My_view(Context context) {
            super(context);
        }
        
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
    		super.onSizeChanged(w, h, oldw, oldh);
    		// Scale factors map the background image's original size onto the view, and every
    		// BmpDraw is scaled by the same pair so they stay aligned with it.
    		escalaX = (float)w / fondo.getOw();
    		escalaY = (float)h / fondo.getOh();
    		fondo.scale(escalaX, escalaY);
    		btnConfigBmp.scale(escalaX, escalaY);
    		btnCompartirBmp.scale(escalaX, escalaY);
    		bateria.scale(escalaX, escalaY);
    		barraBateria.scale(escalaX, escalaY);
    		animBateria.scale(escalaX, escalaY);
    		rayoCarga.scale(escalaX, escalaY);
    		datos.scale(escalaX, escalaY);
    		flecha.scale(escalaX, escalaY);
    		animDatos.scale(escalaX, escalaY);
    		info.scale(escalaX, escalaY);
    		// fondoFijo caches the static layer at view size. onDraw only repaints it after 30 s
    		// or when tiempoFondoFijo is 0.
    		fondoFijo= Bitmap.createBitmap(w, h, Config.ARGB_8888);
    	}
        
        //Pintamos fondo con las partes bajo las barras pintadas por encima y todo ello con animaciones
        public void onDraw(Canvas canvas) {
			Paint paint = new Paint();
           // Rebuilds when 30 s have passed since the last rebuild or when the timestamp was
           // zeroed. This is also where battery level and data totals are re-read.
           if(SystemClock.elapsedRealtime()>tiempoFondoFijo+30000||tiempoFondoFijo==0){
               canvasFijo=new Canvas(fondoFijo);
               canvasFijo.drawBitmap(fondo.getBmp(), fondo.getX(), fondo.getY(), paint);
               	canvasFijo.drawBitmap(btnConfigBmp.getBmp(), btnConfigBmp.getX(), btnConfigBmp.getY(), paint);
   				canvasFijo.drawBitmap(btnCompartirBmp.getBmp(), btnCompartirBmp.getX(), btnCompartirBmp.getY(), paint);
   				canvasFijo.drawBitmap(info.getBmp(), info.getX(), info.getY(), paint);
   		   		
   		    	//Bateria
   		   		level = Util.nivel_bateria(getContext());
   				// Rounds the level up to a multiple of 10 to pick a bar image: level 47 gives
   				// (46/10+1)*10 = 50, level 50 gives 50 and level 100 gives 100.
   				int barra=((level-1)/10+1)*10;
   				fotogramasBateria=bateria100;
   				griniBateria="Bateria/Bateria100/bateria100_frame_";
   				// The checks run in order, each lower threshold overriding the previous one: 86
   				// and up uses set 100, 66 to 85 set 80, 46 to 65 set 60, 20 to 45 set 40, below 20
   				// set 20.
   				if(level<86){
   					griniBateria="Bateria/Bateria80/bateria80_frame_";
   					fotogramasBateria=bateria80;
   				}
   				if(level<66){
   					griniBateria="Bateria/Bateria60/bateria60_frame_";
   					fotogramasBateria=bateria60;
   				}
   				if(level<46){
   					griniBateria="Bateria/Bateria40/bateria40_frame_";
   					fotogramasBateria=bateria40;
   				}
   				if(level<20){
   					griniBateria="Bateria/Bateria20/bateria20_frame_";
   					fotogramasBateria=bateria20;
   				}
			   	canvasFijo.drawBitmap(bateria.getBmp(), bateria.getX(), bateria.getY(), paint);
			   	// The old bar bitmap is released before a new one is loaded for the current bar,
			   	// since this runs on every rebuild.
			   	barraBateria.destroy();
				barraBateria = new BmpDraw(getContext(), "Bateria/Barras/widget_bateria_barra_"+barra+".png",230,320);
				barraBateria.scale(escalaX, escalaY);
			   	canvasFijo.drawBitmap(barraBateria.getBmp(), barraBateria.getX(), barraBateria.getY(), paint);
			   	if(Util.cargando_bateria(getContext()))
					canvasFijo.drawBitmap(rayoCarga.getBmp(), rayoCarga.getX(), rayoCarga.getY(), paint);
			   	Util.pintaTexto(getContext(), canvasFijo, level+"%", 420, 720, escalaX, escalaY, "#B9FF00",120,true);
			   	
				//DataSection
		    	SharedPreferences settings = getContext().getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
		    	long maximo = settings.getLong(Util.MAXDATA, 1);
		    	total=Util.consumo_total_datos_periodo(getContext());
		    	tiempoFondoFijo=SystemClock.elapsedRealtime();

				// Usage as a fraction of maximo mapped onto 0 to 180: using half the limit gives
				// 90, which picks the last color, the Datos100 set and an arrow angle of 90.
				int level_datos = (int) ((double)total / maximo * 180);
				String color="#c73b1c";
				if (level_datos<169)
					color="#dd9514";
				if (level_datos<156)
					color="#f6db0c";
				if (level_datos<141)
					color="#c4d620";
				if (level_datos<91)
					color="#95bc22";
				// At 143 and above the 8-frame Datos20 set is used, from 100 to 142 the 52-frame
				// Datos45 set, and below 100 the 36-frame Datos100 set.
				numFotogramasDatos=8;
				griniDatos="Datos/Datos20/Datos_20_frame_";
					if (level_datos<143){
						griniDatos="Datos/Datos45/Datos_45_frame_";
							numFotogramasDatos=52;
					}
					if (level_datos<100){
						griniDatos="Datos/Datos100/Datos_100_frame_";
							numFotogramasDatos=36;
					}
				if (level_datos>180)
					giro=180;
				else
					giro=level_datos/10*10;
			    paint = new Paint();
			    paint.setColor(Color.parseColor(color));
			    paint.setTextSize(140*escalaY);
				// Both counters restart because the new frame set may be shorter. For example, i =
				// 20 in bateria80 would be out of range for the 13-entry bateria100.
				i=0;
				j=1;
        	}
    		 // Draws the cached static layer in one call instead of redrawing each fixed bitmap
    		 // every frame.
    		 canvas.drawBitmap(fondoFijo, fondo.getX(), fondo.getY(), paint);
    		 
    		 
    		 //desplaza la animacion si la bateria es baja
    		 int offset=0;
    		 // At low battery, the set-20 frames are drawn 8 design pixels further right.
    		 if (level<20)
    			 offset=8;
    		 animBateria.destroy();
    		 // Each frame is loaded from assets on every draw, after the previous frame's bitmap
    		 // has been released.
    		 animBateria = new BmpDraw(getContext(), griniBateria+fotogramasBateria[i]+".png",283+offset,400);
    		 animBateria.scale(escalaX, escalaY);
    		 canvas.drawBitmap(animBateria.getBmp(), animBateria.getX(), animBateria.getY(), paint);
			
    		 //datasection
    		 sj=String.valueOf(j);
    		 // Pads the data frame number to two digits, so j = 7 gives "07", matching the file
    		 // names.
    		 if (j<10)
    			 sj="0"+sj;
    		 canvas.drawBitmap(datos.getBmp(), datos.getX(), datos.getY(), paint);
    		 animDatos.destroy();
    		 animDatos = new BmpDraw(getContext(), griniDatos+sj+".png",202,900);
    		 animDatos.scale(escalaX, escalaY);
    		 canvas.drawBitmap(animDatos.getBmp(), animDatos.getX(), animDatos.getY(), paint);
    		//Se gira el bmp segun el consumo, siempre desde el centro del mismo.
       	   		Matrix matrix = new Matrix();
       	   		// Rotates the arrow about its own center, then moves it using its own offset plus
       	   		// the x of animDatos and the y of datos.
       	   		matrix.postRotate(giro, flecha.getW()/2, flecha.getH()/2);
       	   		matrix.postTranslate(flecha.getX()+animDatos.getX(), flecha.getY()+datos.getY());
       	   		canvas.drawBitmap(flecha.getBmp(), matrix, new Paint());
       	   		
       		// Converts bytes to whole megabytes; for example, 38,797,312 bytes gives 37.
       		int i_total =(int) (total/1024/1024);
       		String t_total=String.valueOf(i_total);
       		String t_ceros="";
       		// Left-pads the number to 4 digits with zeros drawn in a separate color, so 37 shows
       		// as 0037; numbers with 4 or more digits get no padding.
       		for (int i=0;i<4-t_total.length();i++)
       			t_ceros += "0";
    		Util.pintaTexto(getContext(), canvas,"<font color='#282824'>"+t_ceros+"</font><font color='#F1CA00'>"+t_total+"</font><font color='#545553'>.</font><font color='#F1CA00'>MB</font>", 545, 1303, escalaX, escalaY, "#B9FF00",100,true);
       			
			 //Aqui avanzo los fotogramas y controlo la velocidad
			if(i==fotogramasBateria.length-1){
				i=0;
			}else{
				i++;
			}
			if(j==numFotogramasDatos){
				j=1;
			}else{
				j++;
			}
			tiempo2=SystemClock.elapsedRealtime();
			// Asks for the next frame after the rest of 100 ms so frames run at about 10 per
			// second without holding the UI thread; this keeps the animation looping.
			long espera=0;
			// For example, if 30 ms have passed since the previous frame, the next one is
			// requested after 70 ms; at 100 ms or more it is requested at once.
			if(tiempo2-tiempo1<100){
				espera=100-(tiempo2-tiempo1);
			}
			tiempo1=tiempo2;
            postInvalidateDelayed(espera);
        }        
    }

}
