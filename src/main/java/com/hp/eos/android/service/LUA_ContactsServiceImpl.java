package com.hp.eos.android.service;

import android.content.Context;

/**
 * The address book. Lua calls its methods; it is registered with the application context.
 */
public class LUA_ContactsServiceImpl implements IService {
	protected final Context context;

	public LUA_ContactsServiceImpl(Context context) {
		this.context = context;
	}
}
