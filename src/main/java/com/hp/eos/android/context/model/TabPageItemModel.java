/*
 * A serializable holder of one tab's label, name, image, onclick handler and badge, plus a stack
 * of apps. The stack is final, so it is created with the tab and never replaced. getAppModels
 * returns that live stack, so callers push and pop on it directly.
 */
package com.hp.eos.android.context.model;

import java.io.Serializable;
import java.util.Stack;

/**
 * One tab of a tab page, with its own stack of apps and pages.
 */
public class TabPageItemModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String label;
	private String name;
	private String image;
	private String onclick;
	private String badge;
	private final Stack<ApplicationModel> appModels = new Stack<ApplicationModel>();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public Stack<ApplicationModel> getAppModels() {
		return appModels;
	}
}
