/*
 * Stand-in for the WeChat SDK's WXAPIFactory (this old package is not served by any registry). The
 * API it makes reaches no WeChat app: an intent carrying an "errCode" extra is handed to the
 * handler as a response, any other as a request.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || handler == null) {
					return false;
				}
				if (intent.hasExtra("errCode")) {
					handler.onResp(new BaseResp());
				} else {
					handler.onReq(new BaseReq());
				}
				return true;
			}
		};
	}
}
