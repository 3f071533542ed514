package com.hp.eos.android.database;

/**
 * Values kept by key within a scope, across starts.
 */
public interface SystemDatabase {
	String loadString(String key, String scope);

	void save(String key, Object value, String scope);
}
