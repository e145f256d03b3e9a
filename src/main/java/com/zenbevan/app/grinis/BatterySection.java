/*
 * Shows a full-screen battery summary: estimated time left, time since first use, number of
 * charges, battery temperature, and a tip picked from a string array. The activity holds state
 * that its inner views read, namely the tip index, the text scale and the help flag. My_view reads
 * these in onDraw, and the activity's touch handler changes them and calls invalidate to redraw.
 * Time left comes from tiempoBateria, which fits lines to stored discharge samples from SQLite,
 * while the other figures come from SharedPreferences. A translucent help overlay can sit above
 * the main view; while it is showing, the first touch or back press only hides it.
 */
package com.zenbevan.app.grinis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbevan.app.grinis.Util.BmpDraw;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BatterySection extends Activity {

    static boolean isActive = false;
    My_view mv;
    RelativeLayout rl;
    /**
     * Index of the tip now shown. It is picked at random in onCreate and moved by the arrow
     * buttons, and wrap-around keeps it within 0..grinis_school_maxindex-1.
     */
    int grinis_school_index = 0;
    /**
     * Length of the tip array, read once in onCreate and used as the wrap-around bound.
     */
    int grinis_school_maxindex = 0;
    /**
     * Font scale factor from Util. Both inner views multiply it into every pixel text size they
     * draw.
     */
    float escala_texto;
    /**
     * Ad object that is passed the activity's resume, pause and back events.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * False while the help overlay is visible. The touch and back handlers check it first, so the
     * first input after the help appears only dismisses it.
     */
    Boolean ayudaInicial = false;
    /**
     * Most recently added help overlay. It is assigned whenever ayudaInicial is set to false, so
     * it is non-null whenever the flag is false.
     */
    DrawAyudaInicial ai;
    /**
     * Black whose AA alpha byte makes it partly transparent, used as the overlay background.
     */
    int translucido = Color.parseColor("#AA000000");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad SDK is set up first, before the banner view is created below.
        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
        // Starts the background service only when Util reports it is not running, so reopening the
        // screen does not start it again.
        if(!Util.isMyServiceRunning(ServiceGrini.class,BatterySection.this))
            startService(new Intent(BatterySection.this, ServiceGrini.class));

        // Removing the title must come before setContentView. The full-screen flag hides the
        // status bar, giving the view the whole screen height that its layout is scaled against.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The RelativeLayout paints children in the order they are added: the drawn screen, then
        // the banner pinned bottom-centre, then the help overlay if present, each over the earlier
        // ones.
        rl = new RelativeLayout(this);
        mv = new My_view(this);
        rl.addView(mv);

        escala_texto = Util.escala_tipo_letra();

        //StartApp
        Banner startAppBanner = new Banner(this);
        RelativeLayout.LayoutParams bannerParameters =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addView(startAppBanner, bannerParameters);

        //Leemos si es la ayuda inicial
        SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
        // The flag is saved as true as soon as the help is first shown. After that the overlay
        // appears only through the info icon.
        ayudaInicial = settings.getBoolean("HELP0BATTSECTION", false);
        if (!ayudaInicial) {
            ai = new DrawAyudaInicial(this);
            rl.addView(ai);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("HELP0BATTSECTION", true);
            editor.commit();
        }
        setContentView(rl);

        //Random de frases de grini_school
        grinis_school_maxindex = getResources().getStringArray(R.array.grinis_school).length;
        // Math.random() is in [0,1), so the truncated product lies in 0..max-1; with 12 tips, 0.97
        // gives 11.
        grinis_school_index = (int) (Math.random() * grinis_school_maxindex);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls destroy on every BmpDraw made in My_view's constructor. Keep this list in step
        // with those fields when one is added.
        mv.fondo.destroy();
        mv.btnConfigBmp.destroy();
        mv.btnCompartirBmp.destroy();
        mv.iconoBateria.destroy();
        mv.griniPanel1.destroy();
        mv.griniPanel2.destroy();
        mv.flechaDcha.destroy();
        mv.flechaIzda.destroy();
        mv.iconoPanel3.destroy();
        mv.iconoPanel4.destroy();
        mv.panelGrande1.destroy();
        mv.panelPeque1.destroy();
        mv.panelGrande2.destroy();
        mv.panelPeque2.destroy();
        mv.griniSchool.destroy();
        mv.info.destroy();
    }

    @Override
    protected void onResume() {
        startAppAd.onResume(); //StartApp  cuando la actividad vuelve del background
        super.onResume();
    }

    @Override
    protected void onPause() {
        startAppAd.onPause(); //StartApp cuando la actividad sale del foreground
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Util decides whether the back press also goes to the ad object; this runs before the
        // help check in every case.
        if(Util.checkBackSpace(BatterySection.this))
            startAppAd.onBackPressed();//StartApp

        // While the help is showing, back only hides it and marks it dismissed; otherwise the
        // normal back behaviour closes the activity.
        if (ayudaInicial == false) {
            ai.setVisibility(View.INVISIBLE);
            ayudaInicial = true;

        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity touch coordinates in pixels, tested against the scaled hit areas of the BmpDraw
        // sprites.
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Only the down action is handled, so a tap acts once rather than also on move and up
        // events.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (ayudaInicial == false) {
                ai.setVisibility(View.INVISIBLE);
                ayudaInicial = true;
            } else {
                // Share and config are exclusive through else-if, but the arrow, temperature and
                // info tests below are independent ifs.
                if (mv.btnCompartirBmp.pulsado(x, y)) {
                    Util.saveScreen(BatterySection.this, getWindowManager(), mv);
                } else if (mv.btnConfigBmp.pulsado(x, y)) {
                    Intent intent = new Intent(BatterySection.this, ConfigSection.class);
                    startActivity(intent);
                }
                // Next tip with wrap-around: with 5 tips, index 4 becomes 5 and is reset to 0. The
                // invalidate redraws the tip panel.
                if (mv.flechaDcha.pulsado(x, y, 1)) {
                    grinis_school_index++;
                    if (grinis_school_index >= grinis_school_maxindex)
                        grinis_school_index = 0;
                    mv.invalidate();
                }
                // Previous tip with wrap-around: with 5 tips, index 0 becomes -1 and is set to 4.
                if (mv.flechaIzda.pulsado(x, y, 1)) {
                    grinis_school_index--;
                    if (grinis_school_index < 0)
                        grinis_school_index = grinis_school_maxindex - 1;
                    mv.invalidate();
                }

                // Tapping the temperature panel flips the stored unit between C and F, treating a
                // missing value as C. It then commits and redraws; onDraw reads the same key.
                if (mv.panelPeque2.pulsado(x, y)) {
                    //Marcamos la temperatura
                    SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
                    String ud_temp;
                    if (settings.getString(Util.UDTEMPERATURA, "C").equals("C"))
                        ud_temp = "F";
                    else
                        ud_temp = "C";
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(Util.UDTEMPERATURA, ud_temp);
                    editor.commit();
                    mv.invalidate();
                }

                // The info icon shows the help again. Each tap adds a new overlay on top, and
                // earlier hidden overlays stay in the layout.
                if (mv.info.pulsado(x, y, 1)) {
                    //pintamos la ayuda inicial
                    ayudaInicial = false;
                    ai = new DrawAyudaInicial(this);
                    rl.addView(ai);
                }
            }
        }
        // The event is passed to super whether or not a button handled it.
        return super.onTouchEvent(event);
    }

    /**
     * Estimates the seconds of charge left. Stored readings are split into series, a line is
     * fitted to each falling series, and the average slope is extrapolated from the current level.
     */
    public long tiempoBateria(int cargaActual) {

        SQLDB dbh = new SQLDB(this, SQLDB.db, null, 1);
        SQLiteDatabase db = dbh.getReadableDatabase();
        // No ORDER BY is added, so rows are handled in the order the query returns them. The x
        // values are elapsed time from each series start.
        String qBateria = SQLDB.c_select + SQLDB.f_fecha + SQLDB.c_comma + SQLDB.f_carga + SQLDB.c_comma+ SQLDB.f_inicio + SQLDB.c_from
                + SQLDB.t_bateria;
        Cursor C = db.rawQuery(qBateria, null);

        Date fecha = null;
        Date fechaInicio = null;
        int carga_0 = 0;
        int carga_1;
        // Both arrays are sized to the row count; i grows by at most one per row, so it cannot run
        // past them.
        double x[] = new double[C.getCount()];
        double y[] = new double[C.getCount()];
        // i counts the points in the current series. n_pendientes counts the negative slopes that
        // were added into pendiente.
        int i = 0,n_pendientes = 0;

        long tiempoBateria;
        double pendiente=0;

        try {
            while (C.moveToNext()) {

                // Dates are stored as text in this pattern. On a parse failure the stack trace is
                // printed and fecha keeps the previous row's value.
                SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS");
                try {
                    fecha = format.parse(C.getString(0));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                carga_1 = C.getInt(1);
                // Rows whose charge equals the last recorded point are skipped, so only level
                // changes become points. carga_0 starts at 0, so the first nonzero reading is
                // never skipped.
                if (carga_1 == carga_0) {
                    continue;//Si la carga no ha cambiado adelante. . vamos al siguiente registro
                } else {
                    // A row extends the current series only once a series exists and the row is
                    // not marked as a start. Example: start at 80%, then 79% ten minutes later
                    // stores x=600, y=79.
                    if (fechaInicio != null && C.getInt(2)!=SQLDB.fv_inicio) { //seguimos recopilando datos
                        long tiempo = fecha.getTime() - fechaInicio.getTime();
                        long segundos = TimeUnit.MILLISECONDS.toSeconds(tiempo);

                        x[i] = segundos;
                        y[i] = carga_1;
                        carga_0 = carga_1;
                        i++;
                        continue;
                    }
                    //Si es el primer registro o una carga recien empezada, se cierra la serie anterior y comienza otra
                    fechaInicio = fecha;

                    // A line needs at least two points. Only negative slopes, where charge falls
                    // over time, count, so charging series are dropped.
                    if(i>1){
                        LinearRegression LR = new LinearRegression(x,y,i);

                        //Deben ser menores de 0 para considerar que la carga estaba decendiendo
                        if(LR.slope()<0){
                            pendiente+=LR.slope();
                            n_pendientes++;
                        }
                    }
                    // Resetting i makes the next series overwrite the arrays from the start.
                    i=0;

                }

            }
        } finally {
            // The finally block closes the cursor and database even if the loop throws.
            C.close();
            db.close();
        }

        // The last series, the one still going on, is closed the same way
        if(i>1){
            LinearRegression LR = new LinearRegression(x,y,i);
            if(LR.slope()<0){
                pendiente+=LR.slope();
                n_pendientes++;
            }
        }

        // -1 means no estimate, returned when no series had a falling slope.
        tiempoBateria=-1;
        if(pendiente!=0){
            // The average slope is charge per second, and the current level divided by its size
            // gives seconds. Example: slopes -0.002 and -0.001 average -0.0015, so 45 gives 30000
            // s, shown as 08:20.
            tiempoBateria=(long)(cargaActual/(-pendiente/n_pendientes));
        }

        return tiempoBateria;
    }

    /**
     * Builds the text for the time since the first-day timestamp stored under Util.DIA1: whole
     * days, or whole hours when under a day.
     */
    public String tiempoUso() {

        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS");
        Calendar cal = Calendar.getInstance();
        Date inicio = null;
        try {
            SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
            long primerDia = settings.getLong(Util.DIA1, 0);
            // The stored long is turned back into text and parsed with the same pattern, so it
            // must keep that digit layout. A parse failure only prints the stack trace.
            inicio = format.parse(String.valueOf(primerDia));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date hoy = cal.getTime();

        long tiempo = hoy.getTime() - inicio.getTime();
        long minutos = TimeUnit.MILLISECONDS.toMinutes(tiempo);
        long horas = TimeUnit.MILLISECONDS.toHours(tiempo);
        long dias = TimeUnit.MILLISECONDS.toDays(tiempo);

        // Subtracting the larger units leaves remainders. Example: 30 h elapsed gives dias 1 and
        // horas 6, and because dias is nonzero the text is 1 plus the singular day word; 5 h gives
        // 5 plus the plural hours word.
        minutos = minutos - (60 * horas);
        horas = horas - (24 * dias);
        String sTiempo;
        if (dias == 0) {
            if (horas == 1)
                sTiempo = String.valueOf(horas) + "<small> </small>" + getString(R.string.hora);
            else
                sTiempo = String.valueOf(horas) + "<small> </small>" + getString(R.string.horas);
        } else {
            if (dias == 1)
                sTiempo = String.valueOf(dias) + "<small> </small>" + getString(R.string.dia);
            else
                sTiempo = String.valueOf(dias) + "<small> </small>" + getString(R.string.dias);
        }

        return sTiempo;
    }

    /**
     * Draws the whole screen. Sprite positions are in the background image's own pixel space and
     * are turned into screen pixels by the scale pair set in onSizeChanged.
     */
    class My_view extends View {
        BmpDraw fondo, btnConfigBmp, btnCompartirBmp, iconoBateria, panelGrande1, griniPanel1, panelGrande2, griniPanel2, panelPeque1,
                iconoPanel3, panelPeque2, iconoPanel4, griniSchool, flechaDcha, flechaIzda, info;
        float escalaX, escalaY;

        public My_view(Context context) {
            super(context);

            // Scale is 1 until the first size change gives the real factors.
            escalaX = escalaY = 1;

            fondo = new BmpDraw(context, "fondo_menu.jpg", 1, 1);
            btnConfigBmp = new BmpDraw(context, "boton_config.png", 830, 1);
            btnCompartirBmp = new BmpDraw(context, "boton_compartir.png", 40, 1);
            iconoBateria = new BmpDraw(context, "Bateria/Seccion/icono_bateria.png", 377, 60);
            panelGrande1 = new BmpDraw(context, "Bateria/Seccion/panel_grande.png", 41, 300);
            griniPanel1 = new BmpDraw(context, "Bateria/Seccion/grini_panel1.png", 61, 265);
            panelGrande2 = new BmpDraw(context, "Bateria/Seccion/panel_grande.png", 41, 550);
            griniPanel2 = new BmpDraw(context, "Bateria/Seccion/grini_panel2.png", 61, 515);
            panelPeque1 = new BmpDraw(context, "Bateria/Seccion/panel_peque.png", 41, 800);
            iconoPanel3 = new BmpDraw(context, "Bateria/Seccion/icono_panel3.png", 59, 765);
            panelPeque2 = new BmpDraw(context, "Bateria/Seccion/panel_peque.png", 561, 800);
            iconoPanel4 = new BmpDraw(context, "Bateria/Seccion/icono_panel4.png", 569, 765);
            griniSchool = new BmpDraw(context, "Bateria/Seccion/grini_school.png", 16, 1050);
            flechaDcha = new BmpDraw(context, "Bateria/Seccion/flecha_derecha.png", 988, 1376);
            flechaIzda = new BmpDraw(context, "Bateria/Seccion/flecha_izquierda.png", 49, 1376);

            info = new BmpDraw(context, "Config/icono_info.png", 667, 230);


        }


        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Each factor is view size over the background's original size; a 720 px wide view
            // over a 1080 px wide background gives 0.667. Every sprite uses the same pair, with X
            // and Y stretched independently.
            escalaX = (float) w / fondo.getOw();
            escalaY = (float) h / fondo.getOh();

            fondo.scale(escalaX, escalaY);
            btnConfigBmp.scale(escalaX, escalaY);
            btnCompartirBmp.scale(escalaX, escalaY);
            iconoBateria.scale(escalaX, escalaY);
            panelGrande1.scale(escalaX, escalaY);
            griniPanel1.scale(escalaX, escalaY);
            panelGrande2.scale(escalaX, escalaY);
            griniPanel2.scale(escalaX, escalaY);
            panelPeque1.scale(escalaX, escalaY);
            iconoPanel3.scale(escalaX, escalaY);
            panelPeque2.scale(escalaX, escalaY);
            iconoPanel4.scale(escalaX, escalaY);
            griniSchool.scale(escalaX, escalaY);
            flechaDcha.scale(escalaX, escalaY);
            flechaIzda.scale(escalaX, escalaY);
            info.scale(escalaX, escalaY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint paint = new Paint();

            String colorTitulo = "#314526", colorDatos = "#FEEE3F";
            // Pixel text sizes for titles and values, both scaled by escala_texto.
            int pxTitulo = (int) (80 * escala_texto);
            int pxDatos = (int) (100 * escala_texto);

            //Recogemos los datos de la bateria instantáneos
            Context context = getContext().getApplicationContext();

            // Registering a null receiver returns the last sticky battery-changed intent without
            // subscribing, so each draw reads a fresh snapshot of level and temperature.
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent estadoBateria = context.registerReceiver(null, ifilter);


            //Ya contamos con los datos de la bateria en estadoBateria.
            //Pintamos todo, primero el fondo
            canvas.drawBitmap(fondo.getBmp(), fondo.getX(), fondo.getY(), paint);
            //ahora el boton config, el compartir y el icono central
            canvas.drawBitmap(btnConfigBmp.getBmp(), btnConfigBmp.getX(), btnConfigBmp.getY(), paint);
            canvas.drawBitmap(btnCompartirBmp.getBmp(), btnCompartirBmp.getX(), btnCompartirBmp.getY(), paint);
            canvas.drawBitmap(iconoBateria.getBmp(), iconoBateria.getX(), iconoBateria.getY(), paint);
            //Panel grande Carga restante
            canvas.drawBitmap(panelGrande1.getBmp(), panelGrande1.getX(), panelGrande1.getY(), paint);
            // Each icon is drawn after its panel so it appears over it.
            canvas.drawBitmap(griniPanel1.getBmp(), griniPanel1.getX(), griniPanel1.getY(), paint);
            //Texto Carga restante, cujstomizable margen desde el borde izquierdo ML
            Util.pintaTexto(context, canvas, getString(R.string.title_section_bateria_restante), 240, 320, escalaX, escalaY, colorTitulo, pxTitulo, false);
            //Tiempo para fin de carga, customizable margen derecha MR
            int cargaBateria = estadoBateria.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // The estimate repeats the database query on every redraw. A negative result means no
            // estimate and shows the no-data text.
            long tiempo = (int) tiempoBateria(cargaBateria);
            String s_tiempo;
            // Formats seconds as hh:mm; 5400 gives 01:30.
            if (tiempo >= 0)
                s_tiempo = String.format("%02d", tiempo / 3600)+":"+String.format("%02d", (tiempo % 3600)/60)+getString(R.string.hora_1);
            else
                s_tiempo = getResources().getString(R.string.no_data);


            Util.pintaTexto(context, canvas, s_tiempo + "<small> </small>(" + String.valueOf(cargaBateria) + "%)", 600, 390, escalaX, escalaY, colorDatos, pxDatos, true, true);
            //Panel grande Tiempo total de uso
            canvas.drawBitmap(panelGrande2.getBmp(), panelGrande2.getX(), panelGrande2.getY(), paint);
            canvas.drawBitmap(griniPanel2.getBmp(), griniPanel2.getX(), griniPanel2.getY(), paint);
            //Texto Tiempo total de uso, cujstomizable margen desde el borde izquierdo ML
            Util.pintaTexto(context, canvas, getString(R.string.title_section_tiempo_total_uso), 240, 570, escalaX, escalaY, colorTitulo, pxTitulo, false);
            //Tiempo total de uso, customizable margen derecha MR
            Util.pintaTexto(context, canvas, tiempoUso(), 600, 640, escalaX, escalaY, colorDatos, pxDatos, true, true);
            //Panel peque izquierda Cargas
            canvas.drawBitmap(panelPeque1.getBmp(), panelPeque1.getX(), panelPeque1.getY(), paint);
            canvas.drawBitmap(iconoPanel3.getBmp(), iconoPanel3.getX(), iconoPanel3.getY(), paint);
            //Texto Cargas, cujstomizable margen desde el borde izquierdo ML
            Util.pintaTexto(context, canvas, getString(R.string.title_section_cargas), 200, 820, escalaX, escalaY, colorTitulo, pxTitulo, false);
            //Numero de conexiones, customizable margen derecha MR
            SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
            // The charge count comes from the NUMCONEX preference and is 0 when unset.
            Util.pintaTexto(context, canvas, String.valueOf(settings.getLong(Util.NUMCONEX, 0)), 325, 890, escalaX, escalaY, colorDatos, pxDatos, true, true);
            //Panel peque derecha Temperatura
            canvas.drawBitmap(panelPeque2.getBmp(), panelPeque2.getX(), panelPeque2.getY(), paint);
            canvas.drawBitmap(iconoPanel4.getBmp(), iconoPanel4.getX(), iconoPanel4.getY(), paint);
            //Texto Temperatura, cujstomizable margen desde el borde izquierdo ML
            Util.pintaTexto(context, canvas, getString(R.string.title_section_calor), 720, 820, escalaX, escalaY, colorTitulo, pxTitulo, false);
            //Temperatura de la bateria, customizable margen derecha MR
            int temp = estadoBateria.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10;

            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so the integer division
            // truncates to whole degrees, e.g. 287 becomes 28; a missing extra gives -1/10 = 0.
            String s_temp = String.valueOf(temp) + "\u00baC";
            String ud_temperatura = settings.getString(Util.UDTEMPERATURA, "C");
            if (ud_temperatura.equals("F")) {
                // Fahrenheit comes from the truncated Celsius: 28 × 1.8 = 50.4, cast to 50, plus
                // 32 gives 82.
                temp = (int) (temp * 1.8) + 32;
                s_temp = String.valueOf(temp) + "\u00baF";
            }
            Util.pintaTexto(context, canvas, s_temp, 845, 890, escalaX, escalaY, colorDatos, pxDatos, true, true);

            //ahora la grini_school y los botones
            canvas.drawBitmap(griniSchool.getBmp(), griniSchool.getX(), griniSchool.getY(), paint);
            canvas.drawBitmap(flechaDcha.getBmp(), flechaDcha.getX(), flechaDcha.getY(), paint);
            canvas.drawBitmap(flechaIzda.getBmp(), flechaIzda.getX(), flechaIzda.getY(), paint);


            Typeface type = Util.tipo_letra(context);

            // The tip text is laid out by an off-screen TextView, built again on every draw and
            // captured as a bitmap.
            TextView t_school = new TextView(context);
            t_school.setMovementMethod(new ScrollingMovementMethod());
            t_school.setTypeface(type);
            t_school.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70 * escala_texto);
            t_school.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            t_school.setWidth(800);
            t_school.setHeight(450);
            t_school.setTextColor(Color.parseColor("#DDDB3F"));
            String[] grinis_school_list = getResources().getStringArray(R.array.grinis_school);
            t_school.setText(grinis_school_list[grinis_school_index]);
            t_school.setDrawingCacheEnabled(true);
            // Measure and layout give the TextView a fixed 800x450 box, which the drawing cache
            // needs before it can be built.
            t_school.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            t_school.layout(0, 0, 800, 450);
            t_school.buildDrawingCache(true);

            // The captured text is stretched by the same scale pair as the sprites, so it keeps
            // its place in the layout.
            Bitmap b_school = Bitmap.createScaledBitmap(t_school.getDrawingCache(), (int) (t_school.getDrawingCache().getWidth() * escalaX), (int) (t_school.getDrawingCache().getHeight() * escalaY), true);

            // Placed 130 units right of and below the tip panel's unscaled origin, then scaled, so
            // it lands inside the panel.
            canvas.drawBitmap(b_school, (int) ((griniSchool.getOx() + 130) * escalaX), (int) ((griniSchool.getOy() + 130) * escalaY), paint);
            // Turning the cache off after drawing discards it, so the next draw builds a fresh
            // one.
            t_school.setDrawingCacheEnabled(false);

            //info
            canvas.drawBitmap(info.getBmp(), info.getX(), info.getY(), paint);
        }
    }

    /**
     * Translucent help layer drawn in a fixed 1080x1920 space. White lines end in dots beside
     * short help texts for the screen areas.
     */
    class DrawAyudaInicial extends View {

        Paint paint = new Paint();
        float escalaX, escalaY;

        public DrawAyudaInicial(Context context) {
            super(context);

            paint.setColor(Color.WHITE);
            setBackgroundColor(translucido);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Fixed reference size; on a 720x1280 screen both factors are 0.667 and the stroke
            // width becomes 6.67.
            escalaX = (float) w / 1080;
            escalaY = (float) h / 1920;
            paint.setStrokeWidth(10 * escalaX);

        }

        @Override
        public void onDraw(Canvas canvas) {
            //Lineas
            //linea hacia el panel superior de carga restante
            pintaLinea(540, 420, 540, 280, canvas);
            //linea hacia el panel de temperatura
            pintaLinea(940, 845, 940, 800, canvas);
            //linea desde "flecha izquierda" Panel Flecha izda
            pintaLinea(80, 1430, 160, 1430, canvas);
            //linea desde "flecha derecha" Panel Flecha dcha
            pintaLinea(1010, 1430, 950, 1430, canvas);

            // The four lines of the first help text are placed 40 reference units apart
            // vertically.
            Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_bateria_restante1), 540, 100, escalaX, escalaY, "#FFFFFF", (int) (60 * escala_texto), true);
            Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_bateria_restante2), 540, 140, escalaX, escalaY, "#FFFFFF", (int) (60 * escala_texto), true);
            Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_bateria_restante3), 540, 180, escalaX, escalaY, "#FFFFFF", (int) (60 * escala_texto), true);
            Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_bateria_restante4), 540, 220, escalaX, escalaY, "#FFFFFF", (int) (60 * escala_texto), true);

            Util.pintaTexto(getContext(), canvas, getResources().getString(R.string.help0_grados), 800, 740, escalaX, escalaY, "#FFFFFF", (int) (60 * escala_texto), true);

            Util.pintaTexto(getContext(),canvas,getResources().getString(R.string.help0_igrini_school1),540,1390,escalaX,escalaY,"#FFFFFF",(int) (60*escala_texto),true);
            Util.pintaTexto(getContext(),canvas,getResources().getString(R.string.help0_igrini_school2),540,1430,escalaX,escalaY,"#FFFFFF",(int) (60*escala_texto),true);
        }

        /**
         * Draws a line from (x1,y1) to (x2,y2) and a dot at the start point. The dot's radius of
         * 20 is scaled by the X factor only.
         */
        private void pintaLinea(float x1, float y1, float x2, float y2, Canvas canvas) {
            canvas.drawLine(x1 * escalaX, y1 * escalaY, x2 * escalaX, y2 * escalaY, paint);
            canvas.drawCircle(x1 * escalaX, y1 * escalaY, 20 * escalaX, paint);
        }
    }
}
