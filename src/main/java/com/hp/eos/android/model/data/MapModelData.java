/*
 * Reads one element's data straight from a map without copying it, so later changes to the map
 * show through. Children and list items are wrapped in new MapModelData objects on every call.
 * getString, getInteger and getFloat share one rule: a Number is converted directly, and any other
 * value goes through its text.
 */
package com.hp.eos.android.model.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Model data backed by a map, such as parsed JSON or a Lua table.
 */
public class MapModelData implements ModelData {
	private final Map<String, Object> map;

	public MapModelData(Map<String, Object> map) {
		this.map = map;
	}

	@Override
	public boolean has(String key) {
		return map.containsKey(key);
	}

	@Override
	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public Set<String> keys() {
		return map.keySet();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterable<ModelData> each(String key) {
		Object value = map.get(key);
		// A missing key or a value that is not a list gives no items. Entries that are not maps,
		// such as strings, are skipped, so there may be fewer items than list entries.
		if (!(value instanceof List)) {
			return Collections.emptyList();
		}
		List<ModelData> items = new ArrayList<ModelData>();
		for (Object item : (List<Object>) value) {
			if (item instanceof Map) {
				items.add(new MapModelData((Map<String, Object>) item));
			}
		}
		return items;
	}

	@Override
	public String getString(String key) {
		Object value = map.get(key);
		// A Double with a fraction, such as 40.5, keeps its usual text "40.5".
		if (value instanceof Double && ((Double) value) == Math.floor((Double) value)) {
			// Lua numbers are doubles: 40 reads as "40", not "40.0"
			return String.valueOf(((Double) value).longValue());
		}
		return value == null ? null : String.valueOf(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ModelData getChild(String key) {
		Object value = map.get(key);
		return value instanceof Map ? new MapModelData((Map<String, Object>) value) : null;
	}

	@Override
	public int getInteger(String key) {
		return getInteger(key, 0);
	}

	@Override
	public int getInteger(String key, int dflt) {
		Object value = map.get(key);
		// A Number is truncated, so 2.9 gives 2. Text such as "12" is parsed, and absent or
		// unreadable text gives dflt.
		return value instanceof Number ? ((Number) value).intValue()
				: NumberUtils.toInt(getString(key), dflt);
	}

	@Override
	public float getFloat(String key) {
		Object value = map.get(key);
		// There is no default here: an absent or unreadable value gives 0.
		return value instanceof Number ? ((Number) value).floatValue()
				: NumberUtils.toFloat(getString(key), 0);
	}
}
