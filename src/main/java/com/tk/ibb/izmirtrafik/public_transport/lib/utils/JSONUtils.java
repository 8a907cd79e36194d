package com.tk.ibb.izmirtrafik.public_transport.lib.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading optional JSON values without nulls.
 */
public class JSONUtils {

	/**
	 * @return the value as a string, or "" when the key is missing or its value is JSON null
	 */
	public static String optStringNotNull(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key);
	}

	/**
	 * @return the array, or an empty array when the key is missing or holds no array
	 */
	public static JSONArray optJSONArraytNotNull(JSONObject json, String key) {
		final JSONArray ret = json.optJSONArray(key);
		return ret != null ? ret : new JSONArray();
	}

	/**
	 * @return the object, or an empty object when the key is missing or holds no object
	 */
	public static JSONObject optJSONObjectNotNull(JSONObject json, String key) {
		final JSONObject ret = json.optJSONObject(key);
		return ret != null ? ret : new JSONObject();
	}
}
