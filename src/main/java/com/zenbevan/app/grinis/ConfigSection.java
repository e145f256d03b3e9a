/*
 * Builds an options screen in code: a vertical LinearLayout inside a ScrollView, filled with
 * labelled number fields, checkboxes, two spinners and two buttons, each loaded from the
 * Util.PREFS preferences. The helper methods append their view to ll as they are called, so the
 * order of calls in onCreate is the order on screen. For that reason type, tamaño and ll must be
 * set before the first helper call. Changing the period type refills the start-day spinner through
 * rellenaInicio, and OK writes every value back through guarda before finishing with RESULT_OK.
 */
package com.zenbevan.app.grinis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

// Pantalla de opciones: límite de datos, alertas y periodo, guardados en Util.PREFS.

public class ConfigSection extends Activity {

	/**
	 * Data limits are stored in bytes but shown in whole megabytes; the division truncates, so
	 * 1,500,000 stored bytes show as 1 and, once saved, become 1,048,576.
	 */
	static final long MB = 1048576L;

	SharedPreferences settings;
	Typeface type;
	float tamaño;
	LinearLayout ll;

	EditText etMaxDatos, etAlerta1, etAlerta2, etAlertaBateria;
	CheckBox cbAlerta1, cbAlerta2, cbAlertaBateria;
	Spinner spTipoPeriodo, spInicioPeriodo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
		type = Util.tipo_letra(this);
		// Sizes are designed for a 1080-pixel-wide screen: on a 720-pixel screen escala is 0.667
		// and, with font scale 1, tamaño is 40 px.
		float escala = Util.screenDim(getWindowManager())[0] / 1080f;
		// fontScale is multiplied in because sizes set in COMPLEX_UNIT_PX ignore the user's font
		// size setting.
		tamaño = 60 * Util.escala_tipo_letra() * escala;

		ScrollView sv = new ScrollView(this);
		sv.setBackgroundDrawable(new BitmapDrawable(getResources(), Util.getBitmapFromAsset(this, "Config/fondo_opciones.jpg")));
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		int margen = (int) (50 * escala);
		ll.setPadding(margen, margen, margen, margen);
		sv.addView(ll);

		etMaxDatos = numero(R.string.config_limite_datos, settings.getLong(Util.MAXDATA, 0) / MB);
		cbAlerta1 = casilla(R.string.config_alerta_datos1, settings.getBoolean(Util.ALERTA_DATOS1, false));
		etAlerta1 = numero(R.string.config_umbral_mb, settings.getLong(Util.DATOS_ALERTA_DATOS1, 0) / MB);
		cbAlerta2 = casilla(R.string.config_alerta_datos2, settings.getBoolean(Util.ALERTA_DATOS2, false));
		etAlerta2 = numero(R.string.config_umbral_mb, settings.getLong(Util.DATOS_ALERTA_DATOS2, 0) / MB);
		cbAlertaBateria = casilla(R.string.config_alerta_bateria, settings.getBoolean(Util.ALERTA_BATERIA, false));
		// The battery threshold is a percentage stored as an int, so it is neither divided nor
		// multiplied by MB.
		etAlertaBateria = numero(R.string.config_nivel_bateria, settings.getInt(Util.CARGA_ALERTA_BATERIA, 0));

		etiqueta(R.string.config_tipo_periodo);
		spTipoPeriodo = new Spinner(this);
		spTipoPeriodo.setAdapter(lista(getResources().getStringArray(R.array.tipos_periodo)));
		spTipoPeriodo.setSelection(settings.getInt(Util.TIPO_PERIODO, 0));
		ll.addView(spTipoPeriodo);
		etiqueta(R.string.config_inicio_periodo);
		spInicioPeriodo = new Spinner(this);
		ll.addView(spInicioPeriodo);
		// Must run after spInicioPeriodo exists, since rellenaInicio sets its adapter; the
		// listener is attached only afterwards.
		rellenaInicio(settings.getInt(Util.TIPO_PERIODO, 0), settings.getInt(Util.DIA_INICIO_PERIODO, 0));
		spTipoPeriodo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The current start position is carried over and clamped: day 20 (position 19)
				// becomes Sunday (position 6) when switching to weeks.
				rellenaInicio(position, spInicioPeriodo.getSelectedItemPosition());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button btnOk = boton(R.string.ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				guarda();
				setResult(RESULT_OK);
				finish();
			}
		});
		Button btnCreditos = boton(R.string.config_creditos);
		btnCreditos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ConfigSection.this, Disclaimer.class);
				intent.putExtra("CREDITOS", true);
				startActivity(intent);
			}
		});
		setContentView(sv);

		// The caller asks for the config_reiniciar message with the REINICIAR extra; the dialog's
		// OK button only dismisses it.
		if (getIntent().getBooleanExtra("REINICIAR", false)) {
			new AlertDialog.Builder(this).setMessage(R.string.config_reiniciar).setPositiveButton(R.string.ok, null).show();
		}
	}

	/**
	 * Días del mes (1..31) o de la semana (lunes..domingo) en que puede empezar el periodo; el
	 * periodo de un día no tiene elección.
	 */
	void rellenaInicio(int tipo, int seleccion) {
		String[] dias;
		// Position i stands for day i+1, matching Util.periodo, which starts a monthly period on
		// day DIA_INICIO_PERIODO+1.
		if (tipo == 0) {
			dias = new String[31];
			for (int i = 0; i < 31; i++)
				dias[i] = String.valueOf(i + 1);
		} else if (tipo == 1) {
			String[] semana = new DateFormatSymbols().getWeekdays();
			dias = new String[7];
			// getWeekdays is indexed 1..7 from Sunday; with Calendar.MONDAY = 2, (2+i-1)%7+1 gives
			// 2 for i=0 (Monday), 7 for i=5 (Saturday) and 1 for i=6 (Sunday), so position 0 is
			// Monday as Util.periodo expects.
			for (int i = 0; i < 7; i++)
				dias[i] = semana[(Calendar.MONDAY + i - 1) % 7 + 1];
		} else {
			dias = new String[] { "-" };
		}
		spInicioPeriodo.setAdapter(lista(dias));
		// Clamps to the new list: 30 with seven weekdays gives 6, and -1 from a spinner with no
		// selection gives 0.
		spInicioPeriodo.setSelection(Math.max(0, Math.min(seleccion, dias.length - 1)));
	}

	void guarda() {
		SharedPreferences.Editor editor = settings.edit();
		// leeNumero falls back to the stored value in MB, which is multiplied back, so a blank
		// field leaves the limit as it was apart from truncation to whole MB.
		editor.putLong(Util.MAXDATA, leeNumero(etMaxDatos, settings.getLong(Util.MAXDATA, 0) / MB) * MB);
		editor.putBoolean(Util.ALERTA_DATOS1, cbAlerta1.isChecked());
		editor.putLong(Util.DATOS_ALERTA_DATOS1, leeNumero(etAlerta1, settings.getLong(Util.DATOS_ALERTA_DATOS1, 0) / MB) * MB);
		editor.putBoolean(Util.ALERTA_DATOS2, cbAlerta2.isChecked());
		editor.putLong(Util.DATOS_ALERTA_DATOS2, leeNumero(etAlerta2, settings.getLong(Util.DATOS_ALERTA_DATOS2, 0) / MB) * MB);
		editor.putBoolean(Util.ALERTA_BATERIA, cbAlertaBateria.isChecked());
		editor.putInt(Util.CARGA_ALERTA_BATERIA, (int) leeNumero(etAlertaBateria, settings.getInt(Util.CARGA_ALERTA_BATERIA, 0)));
		editor.putInt(Util.TIPO_PERIODO, spTipoPeriodo.getSelectedItemPosition());
		// Positions are stored, not day numbers; Util.periodo reads them as a day index from 0.
		editor.putInt(Util.DIA_INICIO_PERIODO, spInicioPeriodo.getSelectedItemPosition());
		// commit writes synchronously, so the preferences are on disk when onClick goes on to
		// finish.
		editor.commit();
	}

	/**
	 * Un campo vacío o que no es un número conserva el valor que tenía.
	 */
	static long leeNumero(EditText et, long anterior) {
		// Surrounding spaces are trimmed first; an empty field, letters or a number beyond long
		// range throw NumberFormatException and return anterior.
		try {
			return Long.parseLong(et.getText().toString().trim());
		} catch (NumberFormatException e) {
			return anterior;
		}
	}

	ArrayAdapter<String> lista(String[] items) {
		return new ArrayAdapter<String>(this, R.layout.custom_spinner_10dp, R.id.tvList2, items);
	}

	void etiqueta(int texto) {
		TextView tv = new TextView(this);
		tv.setText(texto);
		tv.setTypeface(type);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamaño);
		tv.setTextColor(Color.parseColor("#FEEE3F"));
		ll.addView(tv);
	}

	EditText numero(int texto, long valor) {
		// The caption is added first so it sits above the field.
		etiqueta(texto);
		EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setText(String.valueOf(valor));
		et.setTypeface(type);
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamaño);
		et.setTextColor(Color.WHITE);
		ll.addView(et);
		return et;
	}

	CheckBox casilla(int texto, boolean marcada) {
		CheckBox cb = new CheckBox(this);
		cb.setText(texto);
		cb.setChecked(marcada);
		cb.setTypeface(type);
		cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamaño);
		cb.setTextColor(Color.WHITE);
		ll.addView(cb);
		return cb;
	}

	Button boton(int texto) {
		Button btn = new Button(this);
		btn.setText(texto);
		btn.setTypeface(type);
		btn.setTextColor(Color.BLACK);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamaño);
		// Corner radius 8 and border 4 px; the black text set above reads on that light fill.
		Util.fondoBoton(btn, 8, 4);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The cast applies before the division: tamaño 45.6 gives 45 / 2 = 22 px of space above
		// each button.
		llp.topMargin = (int) tamaño / 2;
		ll.addView(btn, llp);
		return btn;
	}
}
