/*
 * Wraps one SQLite database file shared across the process. The constructor builds a helper at
 * fixed version 7 and opens a writable connection into static fields. The static methods then run
 * statements, deletes, inserts or updates, and queries on that connection. Every operation catches
 * and logs its own exception instead of throwing, so callers see failures only as -1 from delete,
 * a null cursor from query, or no effect. The static methods need an instance constructed first;
 * until then the connection field is null.
 */
package com.ixberel.mazanneh.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDatabase {
	
	private static DatabaseHelper helper;
	private static SQLiteDatabase database;
	private Context context;
	
	public AppDatabase(Context context) {
		if(this.context == null){
			this.context = context;
			// A new instance has no context yet, so this branch runs on every construction and
			// replaces the shared helper; a connection already held in database is kept if still
			// open.
			helper = new DatabaseHelper(this.context, getDatabaseName(), null, 7);
		}
		open();
	}
	
	public synchronized void open() {
		try{
			// Reuses the open connection, so repeated constructions do not open a second one.
			if(database == null || !database.isOpen())
				database = helper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
            Log.e("AppDatabase", e.toString());
		}
	}
	
	public static void beginTransaction() {
		try{
			database.beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
            Log.e("AppDatabase", e.toString());
		}
	}
	
	/**
	 * Marks the transaction successful before ending it, so every transaction begun through
	 * beginTransaction commits.
	 */
	public static void endTransaction() {
		try{
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
            Log.e("AppDatabase", e.toString());
		}
	}
	
	public static void execute(String query) {
		try{
			database.execSQL(query);
		} catch (Exception e) {
			e.printStackTrace();
            Log.e("AppDatabase", e.toString());
		}
	}
	
	public static int delete(String table, String where) {
		try{
			// A null or empty where returns 0 without deleting, so this never clears a whole
			// table; -1 means the delete threw.
			if(where != null && !where.equals("")){
				return database.delete(table, where, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
            Log.e("AppDatabase", e.toString());
            return -1;
		}
        return 0;
	}
	
	public static void save(boolean insert, String table, String where, 
            ContentValues values) {
		if(AppApplication.enabled)
            Log.i("INSERT", values.toString());
		try{
			if(insert) {
                // With a where, matching rows are removed first so the insert acts like REPLACE
                // INTO; a failure there is ignored and the insert still runs.
                if(where != null) {
                    try {//REPLACE INTO
                        database.delete(table, where, null);
                    } catch(Exception ignored) {

                    }
                }
                database.insert(table, null, values);
            } else{
                // For an update, a null where matches every row of the table.
                database.update(table, values, where, null);
            }
		} catch (Exception e) {
			e.printStackTrace();
            Log.e("AppDatabase", e.toString());
		}
	}
	
	public static Cursor query(String table, String[] columns, String selection, 
            String orderBy) {
		try{
			// Returns a cursor the caller must close, or null if the query threw.
			return database.query(table, columns, selection, null, null, null, 
					orderBy);
		} catch (Exception e) {
			e.printStackTrace();
            Log.e("AppDatabase", e.toString());
		}
		return null;
	}

    public static String getDatabaseName() {
        return "db.db";
    }

    public class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, 
                int version) {
			// Always uses the fixed name and version 7, whatever arguments were passed in.
			super(context, AppDatabase.getDatabaseName(), null, 7);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// No tables are created here; the callback only keeps db when no connection has been
			// stored yet.
			try{
				if(database == null)
					database = db;
			} catch (Exception e) {
				e.printStackTrace();
                Log.e("AppDatabase", e.toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising the version passed to super reaches this method, which migrates nothing.
			try{
				if(database == null)
					database = db;
			} catch (Exception e) {
				e.printStackTrace();
                Log.e("AppDatabase", e.toString());
			}
		}
		
	}
	
}
