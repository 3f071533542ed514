package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;

/**
 * A move of the page container: to an app (and page) by push, or in place of the current one
 * (finish). The type picks the animation: 0 fade, 1 in from the right, 2 in from the left.
 */
public class Action {
	private int type = 1;
	private String applicationId;
	private String pageId;
	private boolean finish;
	private AppContext appContext;

	public int getType() {
		return type;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}
}
