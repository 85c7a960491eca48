/*
 * Activity base that fetches the BaseApplication and makes its own MessageHelper in onCreate, so
 * both are null before onCreate runs.
 */
package com.jaltelio.QDReader.ui;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	public BaseApplication application;
	public MessageHelper messageHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (BaseApplication) getApplication();
		messageHelper = new MessageHelper();
	}
}
