package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaFunction;

/**
 * The sandbox of an app, as Lua reaches it.
 */
public interface AppSandboxDelegate extends Delegate {
	String getAppId();

	String getAppVersion();

	int eval(String script);

	/**
	 * Calls the global Lua function func with a callback and the arguments (a list).
	 */
	boolean call(String func, Object arguments, LuaFunction callback);

	AppSandboxDelegate getAppSandbox();

	String _LUA_resolveFile(String path);

	@Deprecated
	String getAppPath();

	@Deprecated
	String getDataPath();

	String getLoadModel();

	float getScale();

	float getFontScale();
}
