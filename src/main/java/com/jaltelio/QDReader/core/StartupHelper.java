/*
 * Calls app.getFileCache for its side effect and discards the result.
 */
package com.jaltelio.QDReader.core;

import com.jaltelio.QDReader.ui.BaseApplication;

public class StartupHelper {

	/**
	 * 启动的第一步：建立存储目录
	 */
	public void init(BaseApplication app) {
		app.getFileCache();
	}
}
