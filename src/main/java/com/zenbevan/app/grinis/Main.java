package com.zenbevan.app.grinis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;

// Pantalla de inicio

// Inicialización de preferencias la primera vez que se arranca 
// y lanzamiento de la pantalla con las opciones de configuración.

public class Main extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE); 
		
		// Si no hay ninguna fecha inicialmente es que es la primera ejecución.
		
		if ( settings.getLong(Util.DIA1, 0) == 0 ) { 
		
			// Dia de arranque.
			String[] fecha_hora = Util.dame_fecha();
			// The date and time strings from Util.dame_fecha are joined and read as one long; a
			// nonzero DIA1 marks setup as done.
			long primerDia = Long.parseLong(fecha_hora[0] + fecha_hora[1]);
			
			SharedPreferences.Editor editor = settings.edit();
			
			// Dato por defecto
			editor.putLong(Util.DIA1, primerDia);
			editor.putLong(Util.MAXDATA, 100 * ConfigSection.MB);		// VALOR POR DEFECTO.
			editor.putLong(Util.DATA0, 0);			// Se inicializa a 0
			editor.putInt(Util.DIA_INICIO_PERIODO, 0);
			editor.putLong(Util.DATOS_ALERTA_DATOS1, 70 * ConfigSection.MB);	// VALOR POR DEFECTO.
			editor.putLong(Util.DATOS_ALERTA_DATOS2, 90 * ConfigSection.MB);	// VALOR POR DEFECTO.
			editor.putInt(Util.TIPO_PERIODO, 0);
			
			// Configuración de alertas
			editor.putInt(Util.CARGA_ALERTA_BATERIA, 19); 	// VALOR POR DEFECTO.
			editor.putBoolean(Util.ALERTA_DATOS1, true);	// VALOR POR DEFECTO.
			editor.putBoolean(Util.ALERTA_DATOS2, false);	// VALOR POR DEFECTO.
			editor.putBoolean(Util.ALERTA_BATERIA, true);	// VALOR POR DEFECTO.
		
			// Valor por defecto
			editor.putString(Util.UDTEMPERATURA, "C");
			
			// Se inicializan estos datos a sus valores por defecto
			editor.putInt(Util.PANELDATOS1, 0);
			editor.putInt(Util.PANELDATOS2, 0);
			// commit() writes synchronously, so DIA1 and the defaults are stored before the next
			// screens start.
			editor.commit();
			
			// INICIALIZACIÓN.
			// Limpia y salva en BBDD los consumos iniciales de datos.
			SQLDB dbh = new SQLDB(this, SQLDB.db, null, 1);
			SQLiteDatabase db = dbh.getWritableDatabase();
			long mobDataRX = TrafficStats.getMobileRxBytes();
			long mobDataTX = TrafficStats.getMobileTxBytes();
			SQLDB.inicializar(this, db, TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(), mobDataRX, mobDataTX);
			db.close();
			
			// Inicializar el consumo de batería
			SaveData.SalvaBateria(this, SQLDB.fv_inicio);
			
			// Sin consumo de datos móviles y sin red móvil activa, la pantalla
			// de configuración recibe la orden de reiniciar.
			Boolean reiniciar = false;
			// TrafficStats returns -1 when unsupported, so the sum is 0 only when both counters
			// read zero.
			if (mobDataTX+mobDataRX == 0) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if ( netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_MOBILE ) {
					reiniciar = true;
				}
			}
			Intent i = new Intent (this, ConfigSection.class);
			i.putExtra("REINICIAR", reiniciar);
			// Disclaimer is started after this, so it opens above ConfigSection.
			startActivityForResult(i, 1);
		
			//Por ser PrimeraVez lanzo el Disclaimer
			Intent intent = new Intent (this, Disclaimer.class);
			startActivity(intent);
		}
		else {
			//Ejecución normal
			lanzaMainMenu();
		}	
	}

	/**
	 * Any request code or result, including cancel, leads to the main menu.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Salta al volver de la pantalla de configuración.
		lanzaMainMenu();
	}
	
	private void lanzaMainMenu() {
		Intent intent = new Intent (this, MainMenu.class);
		startActivity(intent);
		// finish() removes this screen so Back from the menu does not return here.
		finish();
	}
}
