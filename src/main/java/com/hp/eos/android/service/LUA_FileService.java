package com.hp.eos.android.service;

import android.content.Context;

/**
 * Files of the app's storage. Lua calls its methods; it is registered with the application context.
 */
public class LUA_FileService implements IService {
	protected final Context context;

	public LUA_FileService(Context context) {
		this.context = context;
	}
}
