/*
 * Writes debug messages to logcat only while AppConfig.debugMode is set.
 */
package com.jaltelio.QDReader.core;

import android.util.Log;

public class Logger {
	private static final String TAG = "QDReader";

	public static void log(String msg) {
		if (AppConfig.debugMode) {
			Log.d(TAG, msg);
		}
	}
}
