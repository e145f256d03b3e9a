/*
 * Lays out the SQLite store for the app's logs: CAMBIOS holds one row per event with an
 * autoincrement ID, a FECHA of joined date and time digits and a type code; DATOS holds two
 * counter rows per event ID, told apart by UID; BATERIA holds charge levels keyed by FECHA. Static
 * helpers build their SQL by joining the field and clause constants. Creating or upgrading seeds
 * one no-network change and its two zeroed DATOS rows, which inicializar later overwrites.
 */
package com.zenbevan.app.grinis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLDB extends SQLiteOpenHelper {
	public static String db = "DB";

	public static String t_cambios = "CAMBIOS";
	public static String f_id = "ID"; // Tambien para datos
	public static String f_fecha = "FECHA";
	public static String f_tipo = "TIPO";
	public static String f_incidencias = "INCIDENCIAS";

	public static String t_datos = "DATOS";
	public static String f_uid = "UID";
	public static String f_rx = "RX";
	public static String f_tx = "TX";

	public static String t_bateria = "BATERIA";
	public static String f_carga = "CARGA"; // nivel de carga de la bateria
	public static String f_inicio = "INICIO"; // indica si la batería se usa tras el
												// inicio

	public static String c_text = " TEXT";
	public static String c_integer = " INTEGER";
	public static String c_comma = " , ";
	public static String c_pk = " PRIMARY KEY";
	public static String c_auto = " AUTOINCREMENT ";
	public static String c_comilla = "'";

	public static String c_select = "SELECT ";
	public static String c_from = " FROM ";
	public static String c_where = " WHERE ";
	public static String c_igual = " = ";
	public static String c_menor = " < ";
	public static String c_mayor = " > ";
	public static String c_mayorigual = " >= ";
	public static String c_menorigual = " <= ";
	public static String c_and = " AND ";
	public static String c_or = " OR ";
	public static String fv_wifi = "W";
	public static String fv_movil = "M";
	public static String fv_no_conectado = "NC";
	public static String fv_boot = "B";
	public static String fv_shutdown = "SD";
	public static String fv_total = "T";
	/**
	 * fv_movil is written to CAMBIOS.TIPO and this value to DATOS.UID, so the shared letter does
	 * not mix the two up.
	 */
	public static String fv_total_movil = "M";
	public static int fv_inicio = 1;
	private Context mycontext;

	public SQLDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

		super(context, name, factory, version);
		mycontext = context;

	}

	private String sqlCreate_datos = ("CREATE TABLE " + t_datos + " (" + f_id + c_integer + c_comma + f_uid + c_text
			+ c_comma + f_rx + c_integer + c_comma + f_tx + c_integer + ")");

	private String sqlCreate_cambios = ("CREATE TABLE " + t_cambios + " (" + f_id + c_integer + c_pk + c_auto
			+ c_comma + f_fecha + c_integer + c_comma + f_tipo + c_text + c_comma + f_incidencias + c_integer
			+ c_comma + " FOREIGN KEY (" + f_id + ") REFERENCES " + t_cambios + "(" + f_id + ") ON DELETE CASCADE"
			+ ")");

	private String sqlCreate_bateria = ("CREATE TABLE " + t_bateria + " (" + f_fecha + c_integer + c_pk + c_comma
			+ f_carga + c_integer + c_comma + f_inicio + c_integer + ")");

	// Si se cambia onCreate, debe cambiarse la versión de la base de datos
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(sqlCreate_datos);
		db.execSQL(sqlCreate_cambios);
		db.execSQL(sqlCreate_bateria);

		db.execSQL("CREATE INDEX IF NOT EXISTS IFECHA ON CAMBIOS (FECHA ASC)");

		String[] fecha_hora = Util.dame_fecha();

		// El registro se usará para actualizar los datos guardados
		insert_cambios(mycontext, db, fecha_hora[0], "000000000", fv_no_conectado, 0);
		// On an empty table AUTOINCREMENT gives the seed change ID 1, which is the ID these two
		// rows carry and the one inicializar updates.
		insert_datos(mycontext, db, 1, fv_total, 0, 0);
		insert_datos(mycontext, db, 1, fv_total_movil, 0, 0);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version change drops all three tables, so every logged event and battery row is lost
		// before the same seed rows are written again.
		db.execSQL("DROP TABLE IF EXISTS " + t_datos);
		db.execSQL(sqlCreate_datos);

		db.execSQL("DROP TABLE IF EXISTS " + t_cambios);
		db.execSQL(sqlCreate_cambios);

		db.execSQL("DROP TABLE IF EXISTS " + t_bateria);
		db.execSQL(sqlCreate_bateria);

		db.execSQL("CREATE INDEX IF NOT EXISTS IFECHA ON CAMBIOS (FECHA ASC)");

		String[] fecha_hora = Util.dame_fecha();

		// El registro se usará para actualizar los datos guardados
		insert_cambios(mycontext, db, fecha_hora[0], "000000000", fv_no_conectado, 0);
		insert_datos(mycontext, db, 1, fv_total, 0, 0);
		insert_datos(mycontext, db, 1, fv_total_movil, 0, 0);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign key checks off on each new connection, so they are switched on
		// here for every writable one.
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	public static void insert_datos(Context context, SQLiteDatabase db, long id, String uid, long rx, long tx) {

		// The id is quoted, but the INTEGER affinity of ID stores it as a number; uid goes in as
		// quoted text and rx, tx as bare numbers.
		db.execSQL("INSERT INTO " + t_datos + " (" + f_id + c_comma + f_uid + c_comma + f_rx + c_comma + f_tx + ")"
				+ " VALUES (" + c_comilla + String.valueOf(id) + c_comilla + c_comma + c_comilla + uid + c_comilla
				+ c_comma + rx + c_comma + tx + ")");

	}

	public static long insert_cambios(Context context, SQLiteDatabase db, String fecha, String hora, String tipo,
			int incidencia) {
		long id;
		// Date and time digits are joined before parsing: fecha "123456" and hora "000000000" give
		// 123456000000000; a non-digit throws NumberFormatException.
		long fechahora = Long.parseLong(fecha + hora);
		db.execSQL("INSERT INTO " + t_cambios + " (" + f_fecha + c_comma + f_tipo + c_comma + f_incidencias + ")"
				+ " VALUES (" + fechahora + c_comma + c_comilla + tipo + c_comilla + c_comma + String.valueOf(incidencia)
				+ ")");

		// execSQL returns nothing, so the new ID is read back as the largest one AUTOINCREMENT has
		// issued for CAMBIOS; the finally closes the cursor even if reading fails.
		Cursor C = db.rawQuery("SELECT seq from sqlite_sequence WHERE name = \"" + t_cambios + "\"", null);
		try {
			C.moveToNext();
			id = C.getLong(0);
		} finally {
			C.close();
		}
		return id;
	}

	public static void insert_bateria(SQLiteDatabase db, String fecha, String hora, int carga, int inicio) {
		long fechahora = Long.parseLong(fecha + hora);
		// FECHA is the primary key, so two readings with the same date and time value make execSQL
		// throw.
		db.execSQL("INSERT INTO " + t_bateria + " (" + f_fecha + c_comma + f_carga + c_comma + f_inicio + ")"
				+ " VALUES (" + fechahora + c_comma + String.valueOf(carga) + c_comma + String.valueOf(inicio) + ")");
	}

	public static void inicializar(Context context, SQLiteDatabase db, long t_rx, long t_tx, long m_rx, long m_tx) {

		// Only the seed rows with ID 1 are changed; if they are missing, both updates match
		// nothing and no error is raised.
		ContentValues args = new ContentValues();
		args.put(f_rx, t_rx);
		args.put(f_tx, t_tx);
		db.update(t_datos, args, f_id + c_igual + "1" + c_and + f_uid + c_igual + c_comilla + fv_total + c_comilla,
				null);

		args = new ContentValues();
		args.put(f_rx, m_rx);
		args.put(f_tx, m_tx);

		db.update(t_datos, args, f_id + c_igual + "1" + c_and + f_uid + c_igual + c_comilla + fv_total_movil + c_comilla,
				null);

	}

}
