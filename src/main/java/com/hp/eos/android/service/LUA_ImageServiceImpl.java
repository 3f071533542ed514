package com.hp.eos.android.service;

import android.content.Context;

/**
 * Loads and saves images. Lua calls its methods; it is registered with the application context.
 */
public class LUA_ImageServiceImpl implements IService {
	protected final Context context;

	public LUA_ImageServiceImpl(Context context) {
		this.context = context;
	}
}
