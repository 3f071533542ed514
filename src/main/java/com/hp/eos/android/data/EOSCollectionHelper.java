package com.hp.eos.android.data;

import java.util.List;
import java.util.Map;

/**
 * Converts plain collections into the EOS ones that Lua sees.
 */
public final class EOSCollectionHelper {

	private EOSCollectionHelper() {
	}

	/**
	 * A Map becomes an EOSMap and a List an EOSList, nested values included; scalars stay as they
	 * are; null for what cannot be held.
	 */
	@SuppressWarnings("unchecked")
	public static Object toEOS(Object value) {
		if (value instanceof Map) {
			EOSMap map = new EOSMap();
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				map.put_value(String.valueOf(entry.getKey()), toEOS(entry.getValue()));
			}
			return map;
		} else if (value instanceof List) {
			EOSList list = new EOSList();
			for (Object item : (List<Object>) value) {
				list.add(toEOS(item));
			}
			return list;
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		return null;
	}
}
