/*
 * Converts org.json values to Java maps and lists and back, recursively. Going out, fromJava turns
 * a Map into a JSONObject, a List into a JSONArray and null into JSONObject.NULL. Coming back,
 * toJava does the reverse, and all other values pass through as they are. Conversion errors
 * surface as JSONException, except in the String overload of toHashMap, which logs the error and
 * returns null.
 */
package com.hp.eos.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and Java maps and lists, nested values included.
 */
public final class JSONUtil {
	private static final String TAG = JSONUtil.class.getSimpleName();

	private JSONUtil() {
	}

	public static JSONObject fromJavaMap(Map<?, ?> map) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Keys are made with String.valueOf, so a null key becomes "null". Keys that print the
			// same, such as 1 and "1", overwrite each other, and the later entry wins.
			json.put(String.valueOf(entry.getKey()), fromJava(entry.getValue()));
		}
		return json;
	}

	public static JSONArray fromJavaList(List<?> list) throws JSONException {
		JSONArray json = new JSONArray();
		for (Object value : list) {
			json.put(fromJava(value));
		}
		return json;
	}

	private static Object fromJava(Object value) throws JSONException {
		if (value == null) {
			// A null value becomes JSONObject.NULL, because putting a plain null into a JSONObject
			// would drop the key.
			return JSONObject.NULL;
		} else if (value instanceof Map) {
			return fromJavaMap((Map<?, ?>) value);
		} else if (value instanceof List) {
			return fromJavaList((List<?>) value);
		}
		// Strings, numbers and booleans are handed on as they are, and JSONObject.put checks them.
		return value;
	}

	public static HashMap<String, Object> toHashMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// keys() returns a raw Iterator, so it is cast here.
		@SuppressWarnings("unchecked")
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toJava(json.get(key)));
		}
		return map;
	}

	public static ArrayList<Object> toArrayList(JSONArray json) throws JSONException {
		// The list is created with room for all elements.
		ArrayList<Object> list = new ArrayList<Object>(json.length());
		for (int i = 0; i < json.length(); i++) {
			list.add(toJava(json.get(i)));
		}
		return list;
	}

	/**
	 * The map of a JSON object text, or null when the text is not one.
	 */
	public static Map<String, Object> toHashMap(String json) {
		try {
			return toHashMap(new JSONObject(json));
		} catch (JSONException e) {
			Log.w(TAG, "Invalid JSON object: " + e.getLocalizedMessage());
			return null;
		}
	}

	private static Object toJava(Object value) throws JSONException {
		// Turning JSONObject.NULL back into null lets null survive a round trip through fromJava.
		if (value == JSONObject.NULL) {
			return null;
		} else if (value instanceof JSONObject) {
			return toHashMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toArrayList((JSONArray) value);
		}
		// Strings, numbers and booleans are returned unchanged.
		return value;
	}
}
