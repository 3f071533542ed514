package com.hp.eos.luajava.proxy;

import com.hp.eos.luajava.LuaState;

import java.lang.reflect.Proxy;

/**
 * Implements a Java interface with the Lua functions of the table held in the registry under
 * tableRef.
 */
public final class LuaProxyBuilder {

	private LuaProxyBuilder() {
	}

	public static Object buildProxy(Class<?> type, LuaState state, int tableRef) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new LuaProxyObject(state, tableRef));
	}
}
