/*
 * Adds one tab per TabPageItemModel of the page on top of the current app, each showing a
 * NormalActivity and each with its index as its id. The change listener writes the chosen index
 * back to the page model. The stored selection is restored only after the listener is installed.
 */
package com.hp.eos.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.sandbox.GlobalSandbox;

/**
 * Hosts the tabs of the current tab page, each showing its page in a NormalActivity.
 */
@SuppressWarnings("deprecation")
public class TabActivity extends android.app.TabActivity {

	private PageModel pageModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageModel = ApplicationModelManager.getInstance().currentApp().getPageModels().peek();
		final TabHost host = getTabHost();
		// Tab ids are the positions 0, 1, 2 and so on as strings, so the listener can parse them
		// straight back into an index.
		int index = 0;
		for (TabPageItemModel tab : pageModel.getTabs()) {
			host.addTab(host.newTabSpec(String.valueOf(index)).setIndicator(tab.getLabel())
					.setContent(new Intent(this, NormalActivity.class)));
			index++;
		}
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Example: picking the third tab stores 2 as the page's selected tab.
				pageModel.setSelectedTab(Integer.parseInt(tabId));
			}
		});
		// Comes after the listener is set, so the shown tab and the page model agree from the
		// start.
		host.setCurrentTab(pageModel.getSelectedTab());
	}

	/**
	 * The size of the tab content, in the reference units of the page's app.
	 */
	public ESize getContentRefSize() {
		// Measures the framework's tab content frame, so the tab bar is left out; before layout
		// the size is zero.
		View content = findViewById(android.R.id.tabcontent);
		return GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId()).scale
				.getRefSize(new ESize(content.getWidth(), content.getHeight()));
	}
}
