package com.hp.eos.android.service;

import android.content.Context;

/**
 * Scans bar codes. Lua calls its methods; it is registered with the application context.
 */
public class LUA_ZBarService implements IService {
	protected final Context context;

	public LUA_ZBarService(Context context) {
		this.context = context;
	}
}
