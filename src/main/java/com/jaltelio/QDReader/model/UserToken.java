/*
 * Parses saved token JSON and keeps only UserId; throws JSONException if UserId is absent or
 * cannot be read as a long.
 */
package com.jaltelio.QDReader.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserToken {
	public long userId;

	/**
	 * 保存的Token为JSON文本，UserId为用户ID
	 */
	public static UserToken parse(String json) throws JSONException {
		UserToken token = new UserToken();
		token.userId = new JSONObject(json).getLong("UserId");
		return token;
	}
}
