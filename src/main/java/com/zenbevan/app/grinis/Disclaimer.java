/*
 * Full-screen activity that plays a looping splash animation and, two seconds later, lays a
 * translucent scrolling text panel over it. The CREDITOS extra picks the panel. When false, it
 * shows the disclaimer string with an OK button that closes the activity. When true, it shows the
 * app name, version and credit sections, and adds database export and import buttons only when the
 * stored data limit equals one particular value. The animation view keeps redrawing itself,
 * cycling through sixteen frames no faster than one per 100 ms.
 */
package com.zenbevan.app.grinis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Disclaimer extends Activity{

	float escala_texto;	
	Boolean creditos = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The title and full-screen flags are set before setContentView, as window features
        // require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final RelativeLayout rl = new RelativeLayout(this);
		creditos = getIntent().getBooleanExtra("CREDITOS", false);
		escala_texto = Util.escala_tipo_letra();
		
		setContentView(rl);
    	My_view my_view = new My_view(this);
		rl.addView(my_view);

		Typeface type = Util.tipo_letra(this);

		TextView tv = new TextView(this);
		final ScrollView sv = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		Button btn = new Button(this);

		// Sizes scale with the first value from Util.screenDim against a 1080 reference. At 720,
		// escala is about 0.667, so text becomes 80 × escala_texto × 0.667 pixels.
		float escala = Util.screenDim(getWindowManager())[0] / 1080f;

		ll.setOrientation(LinearLayout.VERTICAL);

		sv.setVerticalScrollBarEnabled(true);
	
		tv.setTypeface(type);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80 * escala_texto * escala);
		tv.setTextColor(Color.WHITE);
		tv.setPadding((int)(50*escala), (int)(100*escala), (int)(50*escala), (int)(50*escala));

		if(creditos){
			tv.setGravity(Gravity.CENTER);
			String versionName = "";
			try {
				// If the package lookup fails, the version stays empty and the header shows the
				// app name followed by a bare v.
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			tv.append("\n\n");
			tv.append(Html.fromHtml("<b>"+getString(R.string.app_name)+" v"+versionName+"</b>"));
			tv.append("\n\n app.example\ninfo@app.example");
			tv.append("\n\n\n\n");
			tv.append(Html.fromHtml("<b>"+getString(R.string.Creditos_desarrollo)+"</b>"));
			tv.append("\n\nStudio Name\nwww.studio.example");
			tv.append("\n\n\n");
			tv.append(Html.fromHtml("<b>"+getString(R.string.Creditos_grafismo)+"</b>"));
			tv.append("\n\nArtist Name\nwww.artist.example");
			tv.append("\n\n\n");
			tv.append(Html.fromHtml("<b>"+getString(R.string.Creditos_marketing)+"</b>"));
			tv.append("\n\nMarketing Name");
			tv.append("\n\n\n");
			tv.append(Html.fromHtml("<b>"+getString(R.string.Traduccion)+"</b>"));
			tv.append("\n\n");		
			tv.append(Html.fromHtml(getString(R.string.Traductor)));
			tv.append("\n\n\n");		
		}
		else
			tv.setText(Html.fromHtml(getString(R.string.Disclamer)));		
		
		btn.setText(R.string.ok);
		btn.setTypeface(type);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80 * escala_texto * escala);
		btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            finish();
	        }
		});		
				
		ll.addView(tv);
		// The OK button goes only on the disclaimer panel; the credits panel has none.
		if(!creditos)		
			ll.addView(btn);
		
		// Acceso oculto a exportar/importar la BBDD si el limite de datos tiene este valor especial
		if(creditos){
			SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
			// The default of 0 never equals the constant, so without a stored limit the database
			// buttons stay hidden.
			long maxData = settings.getLong(Util.MAXDATA, 0);
			long cte = 120643483860992L;
			if(maxData==cte){
		        Button btn_BDD = new Button(this);
				btn_BDD.setText("Export DB");				
				btn_BDD.setTypeface(type);
				btn_BDD.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80 * escala_texto * escala);
				btn_BDD.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {			        	
			        	Intent intent = new Intent(getApplicationContext(), ExportData.class);
			        	startActivity(intent);
			        }
				});					
				ll.addView(btn_BDD);
				
		        Button btn_iBDD = new Button(this);
				btn_iBDD.setText("Import DB");				
				btn_iBDD.setTypeface(type);
				btn_iBDD.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80 * escala_texto * escala);
				btn_iBDD.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	// The service is stopped before ExportData.importData and started again
			        	// afterwards, so the import runs while ServiceGrini is not running.
			        	stopService(new Intent(getApplicationContext(), ServiceGrini.class));
			        	ExportData.importData(getApplicationContext());
			        	startService(new Intent(getApplicationContext(), ServiceGrini.class));
			        }
				});					
				ll.addView(btn_iBDD);				
			}
		}
		
		sv.addView(ll);		
		// ARGB with alpha CC, so the splash animation stays partly visible behind the text.
		sv.setBackgroundColor(Color.parseColor("#CC000000"));
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		sv.setLayoutParams(rlp);
		
		Handler handler = new Handler();
		Runnable r = new Runnable() 
		{
		    public void run() 
		    {
				rl.addView(sv);				
		    }
		};
		// The panel joins the layout two seconds after onCreate, so until then the splash shows
		// alone.
		handler.postDelayed(r, 2000);
	}

    class My_view extends View{
    	int i = 1;
    	long tiempo1;
        long tiempo2;
    	String si = "";
    	/**
    	 * The splash background is loaded once. Its original width and height stay the reference
    	 * for the scale factors after onSizeChanged replaces it with a scaled copy.
    	 */
    	Bitmap fondo = Util.getBitmapFromAsset(getContext(), "Splash/splash_page.jpg");
    	int wFondo	 = fondo.getWidth();
		int hFondo	 = fondo.getHeight();
		Bitmap anim;
		int xAnim = 425;
		int yAnim = 1350;
		int wAnim;
		int hAnim;
		float escalaX = 1;
		float escalaY = 1;

		public My_view(Context context) {
			super(context);
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			fondo = Bitmap.createScaledBitmap(fondo, w, h, true);
	      	escalaX = w / (float)wFondo;
	      	escalaY = h / (float)hFondo;

			// The frame position (425,1350) is in splash-image pixels and is scaled with the
			// background.
			xAnim = (int)(425 * escalaX);
			yAnim = (int)(1350 * escalaY);
		}

		@Override
		public void onDraw(Canvas canvas){
			Paint paint = new Paint();

			paint.setColor(Color.RED);

			// Carga fondo
			canvas.drawBitmap(fondo,1,1, paint);
			canvas.save();

			// si i es 1 char, poner un 0 delante
			si = String.valueOf(i);
			if (i<10)
				si = "0" + si;

			// Each draw loads one of frame_01 to frame_16 from assets, using si padded to two
			// digits, and scales it by the background's factors.
			anim = Util.getBitmapFromAsset(getContext(), "Splash/frame_"+si+".png");
			wAnim = (int)(anim.getWidth()*escalaX);
			hAnim = (int)(anim.getHeight()*escalaY);
			canvas.drawBitmap(Bitmap.createScaledBitmap(anim, wAnim, hAnim, true),xAnim,yAnim, null);
			canvas.restore();
	        tiempo2 = SystemClock.elapsedRealtime();
			// Keeps frames at least 100 ms apart by sleeping for the remainder: if the previous
			// draw was 40 ms ago, it sleeps 60 ms. The first draw, with tiempo1 at 0, does not
			// sleep.
			if((tiempo2-tiempo1)<100)
				try {
					Thread.sleep(100-(tiempo2-tiempo1));					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        tiempo1 = tiempo2;
			
	        // invalidate schedules the next onDraw, so the animation runs as long as the view is
	        // shown, wrapping from frame 16 back to 1.
	        invalidate();
	        
	        if(i==16)
	        	i=1;
	        else
	        	i++;
		}
	}	
}
