package com.hp.h3c.service;

import android.content.Context;

import com.hp.eos.android.service.IService;

/**
 * Scans bar codes (registered as "barcode"). Lua calls its methods; it is registered with the launcher activity.
 */
public class BarcodeServiceImpl implements IService {
	protected final Context context;

	public BarcodeServiceImpl(Context context) {
		this.context = context;
	}
}
