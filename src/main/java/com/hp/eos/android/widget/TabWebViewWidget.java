package com.hp.eos.android.widget;

import com.hp.eos.android.model.TabWebViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * A web view in a page of tabs: it is a web view widget of its own model.
 */
public class TabWebViewWidget extends WebViewWidget {

	public TabWebViewWidget(TabWebViewModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}
}
