package com.hp.eos.android.data;

import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.util.HashMap;
import java.util.Map;

/**
 * Map wrapper that can be converted to a LuaTable; the counterpart of EOSList.
 */
public class EOSMap implements LuaTableCompatible {
	private final Map<String, Object> map = new HashMap<String, Object>();

	@Override
	public LuaTable toLuaTable() {
		LuaTable t = new LuaTable();
		synchronized (map) {
			t.map.putAll(map);
		}
		return t;
	}

	/**
	 * A null value removes the key.
	 */
	public void put_value(String key, Object value) {
		synchronized (map) {
			if (value == null) {
				map.remove(key);
			} else {
				map.put(key, value);
			}
		}
	}

	public Object get(String key) {
		synchronized (map) {
			return map.get(key);
		}
	}

	/**
	 * The entries as a plain map, nested EOSList and EOSMap values converted too.
	 */
	public Map<String, Object> tolua() {
		Map<String, Object> lua = new HashMap<String, Object>();
		synchronized (map) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Object o = entry.getValue();
				if (o instanceof EOSList) {
					o = ((EOSList) o).tolua();
				} else if (o instanceof EOSMap) {
					o = ((EOSMap) o).tolua();
				}
				lua.put(entry.getKey(), o);
			}
		}
		return lua;
	}
}
