package com.hp.eos.android.utils;

import com.hp.eos.luajava.LuaFunction;

/**
 * Helpers shared by the runtime.
 */
public final class OSUtils {

	private OSUtils() {
	}

	/**
	 * Releases the Lua reference of a function; anything else, null included, is ignored.
	 */
	public static void unref(Object o) {
		if (o instanceof LuaFunction) {
			((LuaFunction) o).unref();
		}
	}
}
