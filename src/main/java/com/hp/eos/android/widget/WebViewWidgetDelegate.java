package com.hp.eos.android.widget;

import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

/**
 * A web view widget as Lua reaches it.
 */
public interface WebViewWidgetDelegate extends AbstractWidgetDelegate {
	/**
	 * Links of the scheme go to the handler instead of the web view.
	 */
	void setSchemeHandler(String scheme, LuaFunction handler);

	/**
	 * Runs JavaScript in the page.
	 */
	void execute(String js);

	void loadURL(String url);

	void showMessage(Map<String, Object> data);

	void loadHTML(Object content, String folder);
}
