/*
 * Receives Weixin SDK callback intents and routes them to the service registered under "weixin".
 * onCreate and onNewIntent pass the current intent to that service's api.handleIntent with this
 * activity as handler, and the SDK then calls onReq or onResp. Both callbacks delegate to the
 * service. A response also finishes the activity.
 */
package com.hp.eos.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_WeixinService;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		LUA_WeixinService wx = (LUA_WeixinService) ESRegistry.getInstance().getService("weixin");
		wx.api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent() on the next line returns this new intent,
		// not the one that first started the activity.
		setIntent(intent);
		LUA_WeixinService wx = (LUA_WeixinService) ESRegistry.getInstance().getService("weixin");
        wx.api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		LUA_WeixinService wx = (LUA_WeixinService) ESRegistry.getInstance().getService("weixin");
		wx.onReq(req);
	}

	@Override
	public void onResp(BaseResp resp) {
		LUA_WeixinService wx = (LUA_WeixinService) ESRegistry.getInstance().getService("weixin");
		wx.onResp(resp);
		// Closes the activity once the response has been handed on; a request leaves it open.
		finish();
	}
}
