package com.hp.eos.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The manifest of a mobility app (manifest.json). Its keys are named after the getters.
 */
public class Manifest {
	private final Map<String, Object> map;

	public Manifest(Map<String, Object> map) {
		this.map = map;
	}

	private String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public String getAppId() {
		return getString("appId");
	}

	public String getVersion() {
		return getString("version");
	}

	public String getName() {
		return getString("name");
	}

	public String getCategory() {
		return getString("category");
	}

	/**
	 * The id of the first page.
	 */
	public String getIndex() {
		return getString("index");
	}

	public String getLoadModel() {
		return getString("loadModel");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getMetadata() {
		Object value = map.get("metadata");
		return value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
	}

	/**
	 * Lua source run when the app's state opens, before its libraries are used.
	 */
	public List<String> getScripts() {
		return getStrings("scripts");
	}

	/**
	 * The ids of the apps whose lua folders this app requires from.
	 */
	public List<String> getLibraries() {
		return getStrings("libraries");
	}

	private List<String> getStrings(String key) {
		List<String> strings = new ArrayList<String>();
		Object value = map.get(key);
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				strings.add(String.valueOf(item));
			}
		}
		return strings;
	}
}
