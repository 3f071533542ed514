package com.hp.eos.android.data;

import java.io.Serializable;

/**
 * A request from Lua to switch to an app or a page: which app and page, whether the target goes to
 * the top, and the sandbox asking.
 */
public class AppContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appId;
	private String pageId;
	private boolean toTop;
	private transient Object sandbox;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public boolean isToTop() {
		return toTop;
	}

	public void setToTop(boolean toTop) {
		this.toTop = toTop;
	}

	public Object getSandbox() {
		return sandbox;
	}

	public void setSandbox(Object sandbox) {
		this.sandbox = sandbox;
	}
}
