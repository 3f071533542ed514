package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;

/**
 * The sandbox of a page, as Lua reaches it.
 */
public interface PageSandboxDelegate extends Delegate {
	String getPageId();

	@Deprecated
	String getAppPath();

	@Deprecated
	String getDataPath();

	String getAppId();

	String getAppVersion();

	AppSandboxDelegate getAppSandbox();

	float getScale();

	float getFontScale();

	String _LUA_resolveFile(String path);

	int eval(String script);
}
