package com.hp.h3c.service;

import android.content.Context;

import com.hp.eos.android.service.IService;

/**
 * Sends e-mail (registered as "email"). Lua calls its methods; it is registered with the launcher activity.
 */
public class SendMailServiceImpl implements IService {
	protected final Context context;

	public SendMailServiceImpl(Context context) {
		this.context = context;
	}
}
