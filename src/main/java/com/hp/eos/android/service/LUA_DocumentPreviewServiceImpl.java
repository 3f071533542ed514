package com.hp.eos.android.service;

import android.content.Context;

/**
 * Opens documents for preview. Lua calls its methods; it is registered with the application context.
 */
public class LUA_DocumentPreviewServiceImpl implements IService {
	protected final Context context;

	public LUA_DocumentPreviewServiceImpl(Context context) {
		this.context = context;
	}
}
