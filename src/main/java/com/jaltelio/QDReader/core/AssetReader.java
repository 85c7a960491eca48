/*
 * Reads a whole file from the app's assets into a byte array.
 */
package com.jaltelio.QDReader.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

	/**
	 * 读取assets中的文件，文件不存在时返回空数组
	 */
	public static byte[] readAsset(Context context, String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			// Any read failure, not only a missing file, yields an empty array and drops the bytes
			// already read; finally still closes the stream.
			return new byte[0];
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return out.toByteArray();
	}
}
