/*
 * Holds a WeChat API client built from the context and the app id, and logs the requests and
 * responses that are handed to it.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat: the entry activities hand it WeChat's requests and responses.
 */
public class LUA_WeixinService implements IService {
	private static final String TAG = LUA_WeixinService.class.getSimpleName();

	protected final Context context;

	protected final String appId;

	/**
	 * This field is public and not final, so callers can use it directly or replace it.
	 */
	public IWXAPI api;

	public LUA_WeixinService(Context context, String appId) {
		this.context = context;
		this.appId = appId;
		this.api = WXAPIFactory.createWXAPI(context, appId);
	}

	/**
	 * Requests and responses are only logged.
	 */
	public void onReq(BaseReq req) {
		Log.i(TAG, "request from WeChat: " + req);
	}

	public void onResp(BaseResp resp) {
		Log.i(TAG, "response from WeChat: " + resp);
	}
}
