package com.hp.eos.android.utils;

import com.hp.eos.android.data.AppContext;

import java.util.Map;

/**
 * The object every app's Lua sees as the global "helper".
 */
public class LuaHelper {

	/**
	 * The AppContext that appSwitchService takes, from a Lua table of appId, pageId, toTop and
	 * sandbox (the sandbox asking).
	 */
	public AppContext appContext(Map<?, ?> table) {
		AppContext context = new AppContext();
		context.setAppId((String) table.get("appId"));
		context.setPageId((String) table.get("pageId"));
		context.setToTop(Boolean.TRUE.equals(table.get("toTop")));
		context.setSandbox(table.get("sandbox"));
		return context;
	}
}
