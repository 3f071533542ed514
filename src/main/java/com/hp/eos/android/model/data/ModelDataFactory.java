package com.hp.eos.android.model.data;

import android.util.Log;

import com.hp.eos.android.utils.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds model data from page files, JSON text and Lua maps.
 */
public final class ModelDataFactory {
	private static final String TAG = ModelDataFactory.class.getSimpleName();

	private ModelDataFactory() {
	}

	/**
	 * A page file (UTF-8 JSON), or null when it does not parse.
	 */
	public static ModelData parse(byte[] data) {
		try {
			String json = new String(data, "UTF-8");
			if (json.startsWith("\uFEFF")) {
				json = json.substring(1);
			}
			return parse(json);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UTF-8 is not supported", e);
			return null;
		}
	}

	public static ModelData parse(String json) {
		Map<String, Object> map = JSONUtil.toHashMap(json);
		return map == null ? null : new MapModelData(map);
	}

	@SuppressWarnings("unchecked")
	public static ModelData parse(Map<String, ?> map) {
		return new MapModelData((Map<String, Object>) map);
	}

	public static Builder createBuilder(String qName) {
		return new Builder(qName);
	}

	/**
	 * Builds data of the given type from keys of other data.
	 */
	public static class Builder {
		private final Map<String, Object> map = new HashMap<String, Object>();

		Builder(String qName) {
			map.put("qName", qName);
		}

		public Builder copy(ModelData source, String key) {
			if (source.has(key)) {
				map.put(key, source.get(key));
			}
			return this;
		}

		public ModelData done() {
			return new MapModelData(map);
		}
	}
}
