/*
 * Copies three tables between the database and CSV files in the public Downloads folder. onCreate
 * writes the cambios, datos and bateria rows to three timestamped files and echoes each row into a
 * scrolling TextView. importData empties the same tables and refills them from cambios.csv,
 * datos.csv and bateria.csv, with numero turning text fields into numbers. importData also stores
 * the first change's date as the DIA1 preference.
 */
package com.zenbevan.app.grinis;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExportData extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sv = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll);
		setContentView(sv);
		String texto;
		TextView text = new TextView(this);
		text.setMovementMethod(new ScrollingMovementMethod());
		ll.addView(text);
		
		
		// One writable handle serves all three queries and is closed only after every cursor is
		// closed.
		SQLDB dbh = new SQLDB(this, SQLDB.db, null, 1);
        SQLiteDatabase db = dbh.getWritableDatabase();
        
        // Consulta de cambios
        String columns1[] = { SQLDB.f_id, SQLDB.f_fecha, SQLDB.f_tipo };
		// No selection or ordering is given, so every row is exported in the order SQLite returns
		// it.
		Cursor c1 = db.query(SQLDB.t_cambios, columns1, null, null, null, null, null);
		
		// Twelve digits with a two-digit year first, computed once so all three files from one
		// export share the same suffix.
		String fecha = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime()); 
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cambios-" + fecha + ".csv");
        try {
			file.createNewFile();
		} catch (IOException e1) {}
		
        OutputStream output = null;
        try {
			output = new FileOutputStream(file);
			while ( c1.moveToNext() ) {
				// Each row is preceded by a newline rather than followed by one, so the file
				// begins with an empty line. The date column is read as a long so it is written as
				// plain digits.
				texto = "\n" + c1.getString(0) + SQLDB.c_comma + String.valueOf(c1.getLong(1)) + SQLDB.c_comma + c1.getString(2);
				text.append(texto);
				output.write(texto.getBytes());
			}
			// If a write throws, the catch closes the stream and the remaining rows are skipped,
			// but the cursor is still closed below.
			output.close();
		} catch (Exception e1) {
			try { if (output != null) output.close(); } catch (IOException e2) {}
		}
     
		c1.close();
		
		// Separador no incluido en archivo
		text.append ("\n" + "***FIN***");
				
		// Consulta de Consumos
        String columns2[] = { SQLDB.f_id, SQLDB.f_uid, SQLDB.f_rx, SQLDB.f_tx };
		Cursor c2 = db.query(SQLDB.t_datos, columns2, null, null, null, null, null);
		
        try {
			// The output variable is reused for the second file. FileOutputStream creates the file
			// itself, so no createNewFile call is needed here.
			output = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "datos-" + fecha + ".csv"));
			while ( c2.moveToNext() ) {
				texto ="\n" + c2.getString(0) + SQLDB.c_comma + c2.getString(1) + SQLDB.c_comma + c2.getString(2) + SQLDB.c_comma + c2.getString(3);
				text.append(texto);
				output.write(texto.getBytes());
			}
			output.close();
		} catch (Exception e) {
			try { if (output != null) output.close(); } catch (IOException e2) {}
		}
     
		c2.close();
		
		// Separador no incluido en archivo
		text.append ("\n\n\n" + "***BATERIA***");
				
		// Consulta de batería
        String columns3[] = { SQLDB.f_fecha, SQLDB.f_carga, SQLDB.f_inicio };
		Cursor c3 = db.query(SQLDB.t_bateria, columns3, null, null, null, null, null);
		
		try {
			File file1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bateria-" + fecha + ".csv");
	    	output = new FileOutputStream(file1);
			
			while ( c3.moveToNext() ) {
				texto = "\n" + c3.getString(0) + SQLDB.c_comma + c3.getString(1) + SQLDB.c_comma + c3.getString(2);
				text.append(texto);
				output.write(texto.getBytes());
			}
			output.close();
		} catch (Exception e) {
			try { if (output != null) output.close(); } catch (IOException e2) {}
		}
     
		c3.close();
		
		// Closing the database here, after the last cursor, keeps every query above on an open
		// connection.
		db.close();
	}

	/**
	 * Clears all three tables before reading any file. If a file cannot be opened, the IOException
	 * is swallowed and that table stays empty while the others still load.
	 */
	public static void importData(Context ctx) {
		
		SQLDB dbh = new SQLDB(ctx, SQLDB.db, null, 1);
        SQLiteDatabase db = dbh.getWritableDatabase();
        
		// These names have no timestamp suffix, unlike the files that onCreate writes.
		File file_c = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cambios.csv");
		File file_d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "datos.csv");
		File file_b = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bateria.csv");
		
		// Borrar todo
		db.execSQL("DELETE FROM " + SQLDB.t_datos);
		db.execSQL("DELETE FROM " + SQLDB.t_cambios);
		db.execSQL("DELETE FROM " + SQLDB.t_bateria);
		
		
		String sql="";
		
		// Leer cambios
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file_c));
			// Discards the first line, which in exported files is the empty line produced by the
			// leading newline.
			br.readLine();
			Boolean primero = true;
			String line;
			String[] row;
			while ((line = br.readLine()) != null) 
		    {			
		       // All spaces are removed before splitting. A row such as "7, 240101, M" becomes the
		       // fields 7, 240101 and M.
		       row = line.replaceAll(" ", "").split(","); 
		       
		       // Only the first data row updates DIA1, using its date field parsed as a long.
		       if (primero) {
		    	   SharedPreferences settings = ctx.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong(Util.DIA1, Long.parseLong(row[1]));
					editor.commit();
					primero = false;
		       }
		       sql = "INSERT INTO " + SQLDB.t_cambios + " (" + SQLDB.f_id + SQLDB.c_comma + SQLDB.f_fecha + SQLDB.c_comma + SQLDB.f_tipo + ") VALUES (?,?,?)";
		       db.execSQL(sql, new Object[] { row[0], numero(row[1]), row[2] });
		       
		    }

		} catch (IOException e) {
		} finally {
			try { if (br != null) br.close(); } catch (IOException e) {}
		}
		
		
		// Leer datos consumidos
		try {
			br = new BufferedReader(new FileReader(file_d));
			br.readLine();
			String line; String[] row;
			while ((line = br.readLine()) != null) 
		    {			
		       row = line.replaceAll(" ", "").split(","); 
		       
		       sql = "INSERT INTO " + SQLDB.t_datos + " (" + SQLDB.f_id + SQLDB.c_comma + SQLDB.f_uid + SQLDB.c_comma + SQLDB.f_rx + SQLDB.c_comma + SQLDB.f_tx + ") VALUES (?,?,?,?)";
		       // The uid stays text while rx and tx go through numero, so they are stored as
		       // numbers when they parse.
		       db.execSQL(sql, new Object[] { row[0], row[1], numero(row[2]), numero(row[3]) });		       
		    }

		} catch (IOException e) {
		} finally {
			try { if (br != null) br.close(); } catch (IOException e) {}
		}
		

		// Leer la bateria consumida
		try {
			br = new BufferedReader(new FileReader(file_b));
			br.readLine();
			String line; String[] row;
			while ((line = br.readLine()) != null) 
		    {			
		       // Spaces are not stripped here, but numero trims each field before parsing.
		       row = line.split(","); 
		       
		       sql = "INSERT INTO " + SQLDB.t_bateria + " (" + SQLDB.f_fecha + SQLDB.c_comma + SQLDB.f_carga + SQLDB.c_comma + SQLDB.f_inicio + ") VALUES (?,?,?)";
		       db.execSQL(sql, new Object[] { numero(row[0]), numero(row[1]), numero(row[2]) });		       
		    }

		} catch (IOException e) {
		} finally {
			try { if (br != null) br.close(); } catch (IOException e) {}
		}
		db.close();
	}

	/**
	 * Tries a long first, then a double, and otherwise gives up. For example "42" becomes Long 42,
	 * " 3.5" becomes Double 3.5, and "x" stays "x".
	 */
	private static Object numero(String s) {
		String v = s.trim();
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {}
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {}
		// Returns the original argument, so any surrounding spaces are kept in the stored text.
		return s;
	}
}
