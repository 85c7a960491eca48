/*
 * Looks up one setting row by key and returns it as a SettingEntry, or null if no row matches.
 */
package com.jaltelio.QDReader.db;

import android.database.Cursor;

import com.jaltelio.QDReader.db.helper.DbHelper;
import com.jaltelio.QDReader.model.SettingEntry;

public class SettingQuery {

	public static SettingEntry getEntry(String key) {
		Cursor cursor = DbHelper.getInstance().getReadableDatabase().query("setting",
				new String[] { "Key", "Value" }, "Key=?", new String[] { key }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			SettingEntry se = new SettingEntry();
			se.key = cursor.getString(0);
			se.value = cursor.getString(1);
			return se;
		} finally {
			// Runs on every path, including the early null return.
			cursor.close();
		}
	}
}
