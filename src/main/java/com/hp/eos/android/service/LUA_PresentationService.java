package com.hp.eos.android.service;

import android.content.Context;

/**
 * The screen (registered as "screen"). Lua calls its methods; it is registered with the application context.
 */
public class LUA_PresentationService implements IService {
	protected final Context context;

	public LUA_PresentationService(Context context) {
		this.context = context;
	}
}
