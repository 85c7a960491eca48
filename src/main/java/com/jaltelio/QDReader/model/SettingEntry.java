/*
 * One row of the setting table: its Key and Value columns.
 */
package com.jaltelio.QDReader.model;

public class SettingEntry {
	public String key;
	public String value;
}
