package com.hp.eos.android.sandbox;

import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.event.notification.EventDispatcher;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.util.HashMap;
import java.util.Map;

/**
 * What every sandbox has: its values by key, its events, and its place in the sandbox tree.
 */
public abstract class DefaultSandbox extends EventDispatcher implements LuaTableCompatible, Delegate {
	protected final String TAG = getClass().getSimpleName();

	private final Map<String, Object> values = new HashMap<String, Object>();

	public abstract String getScopeId();

	public abstract GlobalSandbox getGlobalSandbox();

	public Object get(String key) {
		synchronized (values) {
			return values.get(key);
		}
	}

	public void put(String key, Object value) {
		synchronized (values) {
			values.put(key, value);
		}
	}

	public void put_value(String key, Object value) {
		put(key, value);
	}

	/**
	 * The map stored under the key; an empty one is stored on first use.
	 */
	public EOSMap getMap(String key) {
		synchronized (values) {
			Object value = values.get(key);
			if (!(value instanceof EOSMap)) {
				value = new EOSMap();
				values.put(key, value);
			}
			return (EOSMap) value;
		}
	}

	public void destroy() {
		synchronized (values) {
			values.clear();
		}
	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable table = new LuaTable();
		synchronized (values) {
			table.map.putAll(values);
		}
		return table;
	}

	@Override
	public Object getTarget() {
		return this;
	}

	@Override
	public void release() {
	}
}
