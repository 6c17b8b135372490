package com.sydefen.sydefen.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Json操作类
 *
 *
 */
public class JsonUtils {
	/**
	 * 获得String
	 * 
	 * @param json
	 * @param name
	 * @return
	 */
	public static String getString(JSONObject json, String name) {
		// A missing key or a null object gives "", and so does a value that fails conversion.
		String result = "";
		if (json != null && json.has(name)) {
			try {
				result = json.getString(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获得int
	 * 
	 * @param json
	 * @param name
	 * @return
	 */
	public static int getInt(JSONObject json, String name) {
		// -1 means missing or unconvertible, so it cannot be told apart from a stored -1.
		int result = -1;
		if (json != null && json.has(name)) {
			try {
				result = json.getInt(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获得int，有默认值
	 * @param json
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static int getIntOrDefault(JSONObject json, String name, int defaultValue) {
		int result = defaultValue;
		if (json != null && json.has(name)) {
			try {
				result = json.getInt(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 获得long
	 * 
	 * @param json
	 * @param name
	 * @return
	 */
	public static long getLong(JSONObject json, String name) {
		long result = -1L;
		if (json != null && json.has(name)) {
			try {
				result = json.getLong(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获得JSONArray
	 * 
	 * @param json
	 * @param name
	 * @return
	 */
	public static JSONArray getJsonArray(JSONObject json, String name) {
		// May return null; callers must check it.
		JSONArray result = null;
		if (json != null && json.has(name)) {
			try {
				result = json.getJSONArray(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获得boolean
	 * 
	 * @param json
	 * @param name
	 * @return
	 */
	public static boolean getBoolean(JSONObject json, String name) {
		// Missing or non-boolean values read as false.
		boolean result = false;
		if (json != null && json.has(name)) {
			try {
				result = json.getBoolean(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
