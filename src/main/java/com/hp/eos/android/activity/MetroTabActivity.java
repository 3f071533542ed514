/*
 * On creation it takes the page on top of the current app's page stack and builds a map of the tab
 * labels and the selected index. It then starts a NormalActivity through the local activity
 * manager and embeds it in a FrameLayout. getContentSize converts that frame's pixel size to the
 * app's reference units, so it needs onCreate to have run and layout to have sized the frame.
 */
package com.hp.eos.android.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the selected tab of the current metro tab page in a NormalActivity, handing it the tabs as
 * the "tabPageItemMaps" extra.
 */
@SuppressWarnings("deprecation")
public class MetroTabActivity extends ActivityGroup {

	private PageModel pageModel;

	private FrameLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// currentApp returns null when no app is on the stack, so this needs an app with at least
		// one page already pushed.
		pageModel = ApplicationModelManager.getInstance().currentApp().getPageModels().peek();
		content = new FrameLayout(this);
		setContentView(content);

		// Example: two tabs labelled A and B give {tabs: [{label: A}, {label: B}], selected: the
		// page's selected index}.
		HashMap<String, Object> tabs = new HashMap<String, Object>();
		List<Object> labels = new ArrayList<Object>();
		for (TabPageItemModel tab : pageModel.getTabs()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("label", tab.getLabel());
			labels.add(item);
		}
		tabs.put("tabs", labels);
		tabs.put("selected", pageModel.getSelectedTab());

		Intent intent = new Intent(this, NormalActivity.class);
		intent.putExtra("tabPageItemMaps", tabs);
		// The started activity's decor view is the frame's only child, so the NormalActivity fills
		// the content area.
		content.addView(getLocalActivityManager().startActivity("metrotab", intent).getDecorView());
	}

	/**
	 * The size of the content, in the reference units of the page's app.
	 */
	public ESize getContentSize() {
		return GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId()).scale
				.getRefSize(new ESize(content.getWidth(), content.getHeight()));
	}
}
