package com.hp.eos.android.service;

import android.content.Context;

/**
 * Takes and picks photos. Lua calls its methods; it is registered with the application context.
 */
public class LUA_PhotoServiceImpl implements IService {
	protected final Context context;

	public LUA_PhotoServiceImpl(Context context) {
		this.context = context;
	}
}
