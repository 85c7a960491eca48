/*
 * Shows a toast with the given text and duration on the given context.
 */
package com.jaltelio.QDReader.ui;

import android.content.Context;
import android.widget.Toast;

public class MessageHelper {

	public void showMessage(Context context, String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}
}
