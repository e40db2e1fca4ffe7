package com.selleto.gtap.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Readers that return a default instead of throwing (also for a null object). A JSON null read
 * as a string gives "null".
 */
public class JSONUtils {

	public static String getSafeString(JSONObject obj, String key) {
		return getSafeString(obj, key, "");
	}

	public static String getSafeString(JSONObject obj, String key, String def) {
		try {
			// getString also turns numbers and booleans into text.
			return obj.getString(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static int getSafeInt(JSONObject obj, String key, int def) {
		// getInt also accepts a numeric string, and truncates doubles (3.7 gives 3).
		try {
			return obj.getInt(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static JSONObject getSafeObject(JSONObject obj, String key) {
		try {
			return obj.getJSONObject(key);
		} catch (Exception e) {
			// Unlike the other readers, this one takes no default and returns null.
			return null;
		}
	}

	public static JSONArray getSafeArray(JSONObject obj, String key, JSONArray def) {
		try {
			return obj.getJSONArray(key);
		} catch (Exception e) {
			return def;
		}
	}
}
