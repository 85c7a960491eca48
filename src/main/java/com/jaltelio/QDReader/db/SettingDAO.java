/*
 * Writes and reads string settings in the setting table.
 */
package com.jaltelio.QDReader.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.jaltelio.QDReader.db.helper.DbHelper;
import com.jaltelio.QDReader.model.SettingEntry;

public class SettingDAO {

	public static void putString(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("Key", key);
		values.put("Value", value);
		// CONFLICT_REPLACE on the primary key Key, so writing an existing key overwrites its
		// value.
		DbHelper.getInstance().getWritableDatabase().insertWithOnConflict("setting", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 没有设置过时返回def本身
	 */
	public static String getString(String key, String def) {
		SettingEntry se = SettingQuery.getEntry(key);
		if (se == null) {
			return def;
		}
		// A stored null Value comes back as null, not def.
		return se.value;
	}
}
