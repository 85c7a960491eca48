/*
 * Lazily makes one DbManager; init opens the app database for writing, which creates its tables
 * when the database is first made.
 */
package com.jaltelio.QDReader.core;

import android.content.Context;

import com.jaltelio.QDReader.db.helper.DbHelper;

public class DbManager {
	private static DbManager instance;

	public static synchronized DbManager getInstance() {
		if (instance == null) {
			instance = new DbManager();
		}
		return instance;
	}

	/**
	 * 打开应用数据库
	 */
	public void init(Context context) {
		DbHelper.getInstance().getWritableDatabase();
	}
}
