package com.hp.eos.android.service;

import android.content.Context;

/**
 * The device's location. Lua calls its methods; it is registered with the application context.
 */
public class LUA_LocationServiceImpl implements IService {
	protected final Context context;

	public LUA_LocationServiceImpl(Context context) {
		this.context = context;
	}
}
