/*
 * Process-wide settings held in static fields; Logger reads debugMode.
 */
package com.jaltelio.QDReader.core;

public class AppConfig {
	// 测试版本，由assets/BuildConfig.txt设置
	public static boolean debugMode = false;
	// 接口地址
	public static String serverUrl = "";
	// 媒体资源地址
	public static String mediaUrl = "";
}
