package com.hp.eos.android.service;

import android.content.Context;

/**
 * Composes e-mail. Lua calls its methods; it is registered with the application context.
 */
public class LUA_EmailServiceImpl implements IService {
	protected final Context context;

	public LUA_EmailServiceImpl(Context context) {
		this.context = context;
	}
}
