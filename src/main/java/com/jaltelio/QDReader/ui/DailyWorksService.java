/*
 * Refuses binding and stops itself on every start; START_NOT_STICKY keeps it from being restarted.
 */
package com.jaltelio.QDReader.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DailyWorksService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
