package com.hp.eos.android.model.data;

import java.util.Set;

/**
 * A read-only view of one parsed page element, whose type is in its "qName" key.
 */
public interface ModelData {
	boolean has(String key);

	/**
	 * The raw value of the key: a String, a Number, a Boolean, a Map or a List; null when absent.
	 */
	Object get(String key);

	Set<String> keys();

	/**
	 * The elements of the list under the key; none when the key is absent.
	 */
	Iterable<ModelData> each(String key);

	String getString(String key);

	ModelData getChild(String key);

	int getInteger(String key);

	int getInteger(String key, int dflt);

	float getFloat(String key);
}
