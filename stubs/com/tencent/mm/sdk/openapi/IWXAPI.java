/*
 * Stand-in for the WeChat SDK's IWXAPI (this old package is not served by any registry): hands an
 * intent that WeChat sent to the given handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
