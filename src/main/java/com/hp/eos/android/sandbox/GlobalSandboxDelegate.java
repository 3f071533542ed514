/*
 * The script-facing operations of the global sandbox: look up an app or page sandbox by id, and
 * list apps by category.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.delegate.Delegate;

public interface GlobalSandboxDelegate extends Delegate {
	Delegate getPageSandbox(String appId, String pageId);

	@Deprecated
	EOSList listApps(String category);

	@Deprecated
	Delegate getAppSandboxById(String appId);

	Delegate _LUA_getAppSandbox(String appId);
}
