/*
 * Gives the library one lazily opened SQLite connection whose schema is upgraded on first use.
 * Every public method except close calls init, which opens the named file and, while its stored
 * version is below DB_VERSION, calls up for the next step. up runs that step's script through
 * execute, which splits it on ';', and then records the version. reset rewinds the version to 0 so
 * the next use replays all steps, and close drops the handle until a later call reopens it.
 */
package ch.renlevio.rbp.journal_lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

public class Database {
	
	/**
	 * Must equal the highest case in up: init loops until the stored version reaches it, so a
	 * larger value with no case only advances the version.
	 */
	static final int DB_VERSION = 5;
	/**
	 * Its pattern matches the text of SQLite's DATETIME, which is used as the default of
	 * entry.created_at.
	 */
	public final static SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Drops the five core tables before creating them, so replaying it after reset empties them.
	 */
	static final String DB_UPDATE_VERSION_1 = 
			// DROP
			"DROP TABLE IF EXISTS project;"
			+ "DROP TABLE IF EXISTS definition;"
			+ "DROP TABLE IF EXISTS property;"
			+ "DROP TABLE IF EXISTS  entry;"
			+ "DROP TABLE IF EXISTS  media;"
			
			// CREATE TABLES
			+ "CREATE TABLE project( " +
			  "id integer PRIMARY KEY AUTOINCREMENT, project_name VARCHAR(255) NOT NULL, location VARCHAR(255) NOT NULL ); "
			+ "CREATE TABLE definition( " +
			  "id integer PRIMARY KEY AUTOINCREMENT, project_id INTEGER NOT NULL,definition_name VARCHAR(255) NOT NULL, title_property_id INTEGER NULL, transaction_uid VARCHAR(8) NULL); "
			+ "CREATE TABLE property( " +
			  "id integer PRIMARY KEY AUTOINCREMENT,definition_id INTEGER NOT NULL,property_name VARCHAR(255) NOT NULL,type INTEGER NOT NULL,required INT NOT NULL DEFAULT 0,ord INT NOT NULL DEFAULT 0,choices TEXT NULL); "
			+ "CREATE TABLE entry( " +
			  "id integer PRIMARY KEY AUTOINCREMENT, definition_id INTEGER NOT NULL,number INTEGER NULL,entry_name VARCHAR(255) NULL,data TEXT NULL, created_at DATE NOT NULL DEFAULT (DATETIME('now', 'localtime')), is_template INT NOT NULL DEFAULT 0, is_saved INT NOT NULL DEFAULT 0, is_synchronized INT NOT NULL DEFAULT 0 ); "
			+ "CREATE TABLE media( " +
			  "id integer PRIMARY KEY AUTOINCREMENT, entry_id INTEGER NOT NULL,type INTEGER NOT NULL,infos VARCHAR(255) NOT NULL, is_synchronized INT NOT NULL DEFAULT 0 ); ";

	/**
	 * Adds the map tables and extends property and definition with ALTER TABLE; the trailing ';'
	 * yields no statement, since execute skips empty pieces.
	 */
	static final String DB_UPDATE_VERSION_2 = 
			// DROP
			"DROP TABLE IF EXISTS map;"
			+ "DROP TABLE IF EXISTS map_tile;"
			+ "DROP TABLE IF EXISTS map_marker;"
			+ "DROP TABLE IF EXISTS entry_map;"
			+ "DROP TABLE IF EXISTS  entry_map_marker;"
			
			// CREATE TABLES
			+ "CREATE TABLE map( " +
			  "id integer PRIMARY KEY AUTOINCREMENT, definition_id INTEGER NOT NULL,name VARCHAR(255) NOT NULL, description VARCHAR(500) NULL, is_active INT NOT NULL DEFAULT 0, width INTEGER NOT NULL DEFAULT 0, height INTEGER NOT NULL DEFAULT 0, position INTEGER NOT NULL, tile_count_x INTEGER NOT NULL, tile_count_y INTEGER NOT NULL, checksum VARCHAR(255) NOT NULL );"
			+ "CREATE TABLE map_tile( " +
			  "id VARCHAR(255) NOT NULL PRIMARY KEY, map_id INTEGER NOT NULL,pos_x INTEGER NOT NULL DEFAULT 0,pos_y INTEGER NOT NULL DEFAULT 0, offset_x INTEGER NOT NULL DEFAULT 0, offset_y INTEGER NOT NULL DEFAULT 0, checksum VARCHAR(255) NOT NULL );"
			+ "CREATE TABLE map_marker( " +
			  "id integer PRIMARY KEY AUTOINCREMENT, is_single  INT NOT NULL DEFAULT 0,name VARCHAR(255) NOT NULL, offset_x INTEGER NOT NULL DEFAULT 0, offset_y INTEGER NOT NULL DEFAULT 0, label_border_color INTEGER NULL, label_position INTEGER NULL, checksum VARCHAR(255) NOT NULL );"
			+ "CREATE TABLE entry_map( " +
			  "id integer PRIMARY KEY AUTOINCREMENT, " +
			  "entry_id INTEGER NOT NULL,map_id INTEGER NOT NULL,left FLOAT NULL, top FLOAT NULL, scale FLOAT NULL, extract_x FLOAT NULL, extract_y FLOAT NULL, extract_w FLOAT NULL, extract_h FLOAT NULL," +
			  " is_synchronized INT NOT NULL DEFAULT 0, modified_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, tile_pos_x INTEGER NOT NULL, tile_pos_y INTEGER NOT NULL, is_saved INT NOT NULL DEFAULT 0 ); "
			+ "CREATE TABLE entry_map_marker( " +
			  "id integer PRIMARY KEY AUTOINCREMENT, entry_map_id INTEGER NOT NULL,map_marker_id INTEGER NOT NULL,left FLOAT NULL, top FLOAT NULL ); "
			+ "ALTER TABLE property ADD COLUMN is_autocomplete INT NOT NULL DEFAULT 0;"
			+ "ALTER TABLE property ADD COLUMN autocomplete_after_chars INT NULL;"
			+ "ALTER TABLE definition ADD COLUMN is_deleted INT NOT NULL DEFAULT 0;"
			+ "ALTER TABLE definition ADD COLUMN is_map_enabled INT NOT NULL DEFAULT 0;"
			+ ";";
	
	/**
	 * The index key starts with definition_id, then is_template and is_saved, so it serves filters
	 * that begin with definition_id.
	 */
	static final String DB_UPDATE_VERSION_3 = 
			// OPTIMIZING PERFORMANCE
			"CREATE INDEX IF NOT EXISTS IX_DEFINITION_TEMPLATE_SAVED ON entry (definition_id,is_template,is_saved);";
	
	static final String DB_UPDATE_VERSION_4 = "ALTER TABLE media ADD COLUMN version INT NOT NULL DEFAULT 1;";
	
	static final String DB_UPDATE_VERSION_5 = "ALTER TABLE entry_map ADD COLUMN number INTEGER NULL;";

	private String databaseName = null;
	private SQLiteDatabase database = null;
	private Context context = null;
	
	public Database(Context context, String databaseName) {
		this.context = context;
		this.databaseName = databaseName;
	}
	
	public void execute(String query) {
		execute(query, new String[0]);
	}
	
	/**
	 * Every piece gets the same args array, and a ';' inside a string literal would also split
	 * there, so scripts must use semicolons only as separators.
	 */
	public void execute(String query, String[] args) {
		init();
		
		// statements are separated by ';' and executed one by one
		StringTokenizer tokens = new StringTokenizer(query, ";");
		while(tokens.hasMoreTokens()) {
			String statement = tokens.nextToken().trim();
			if(statement.length()>0)
				database.execSQL(statement, args);
		}
	}
	
	/**
	 * insertOrThrow throws an SQLException instead of returning -1 on failure; the cast narrows
	 * the long row id to int.
	 */
	public Integer insert(String table, ContentValues values) {
		init();
		
		long rowId = database.insertOrThrow(table, null, values);
		return (int)rowId;
	}
	
	public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		init();
		
		database.update(table, values, whereClause, whereArgs);
	}
	
	public Cursor query(String query, String[] args) {
		init();
		
		Cursor c = database.rawQuery(query, args);
		return c;
	}
	
	public Cursor query(String query) {
		init();
		
		Cursor c = database.rawQuery(query, new String[0]);
		return c;
	}
	
	/**
	 * last_insert_rowid is per connection, so this reports an insert only through the same open
	 * handle; after close or reset it reopens and gives 0.
	 */
	public int getLastInsertedId() {
		Cursor c = query("SELECT last_insert_rowid()");
		int id = -1;
		if(c.moveToFirst()) {
			id = c.getInt(0);
		}
		c.close();
		return id;
	}
	
	/**
	 * Version 0 makes the next init() rerun every step from 1, which drops and recreates the core
	 * tables. The handle is closed.
	 */
	public void reset() {
		// Opening first ensures a handle exists and pending steps have run before the version is
		// overwritten.
		init();
		database.setVersion(0);
		database.close();
		database = null;
	}
	
	public void close() {
		if(database!=null && database.isOpen()) {
			database.close();
			// Clearing the field lets the next operation reopen the file through init.
			database = null;
		}
	}
	
	private boolean init() {
		if (database == null) {
			// The field is set before the loop because up calls execute, which re-enters init;
			// with database already non-null that nested call returns at once.
			database = context.openOrCreateDatabase(databaseName,
					Context.MODE_PRIVATE, null);
			// A new file reports version 0 and runs steps 1 to 5; a file at version 3 runs only 4
			// and 5.
			while(database.getVersion()<DB_VERSION)
				up(database.getVersion() + 1);
		}
		return database!=null;
	}
	
	private void up(int toVersion) {
		switch (toVersion) {
		case 1:
			execute(DB_UPDATE_VERSION_1);
			break;
		case 2:
			execute(DB_UPDATE_VERSION_2);
			break;
		
		case 3:
			execute(DB_UPDATE_VERSION_3);
		break;
		
		case 4:
			execute(DB_UPDATE_VERSION_4);
		break;
			
		case 5:
			execute(DB_UPDATE_VERSION_5);
		break;
		}
		// Written only after the script finishes, so a step that throws leaves the version
		// unchanged and is run again when init next opens the file.
		database.setVersion(toVersion);
	}
	
}
