package com.hp.eos.android.activity;

import com.hp.eos.android.context.model.Action;

/**
 * Shows the pages of the app stack: pushes and pops apps and pages.
 */
public interface PageContainer {
	void push(Action action);

	void pop();

	void pop(String appId);
}
