/*
 * Opens QDReader.db through one shared helper built on the application. The setting and ImeiTable
 * tables are created when the file is first made.
 */
package com.jaltelio.QDReader.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltelio.QDReader.ui.BaseApplication;

public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "QDReader.db";
	/**
	 * onUpgrade does nothing, so raising this leaves existing tables as they are.
	 */
	private static final int DB_VERSION = 1;
	private static DbHelper instance;

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DbHelper getInstance() {
		if (instance == null) {
			instance = new DbHelper(BaseApplication.getInstance());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS setting (Key TEXT PRIMARY KEY, Value TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS ImeiTable (Imei TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 if the insert fails.
		return getWritableDatabase().insert(table, null, values);
	}
}
