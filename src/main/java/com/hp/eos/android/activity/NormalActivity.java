/*
 * A deprecated activity that shows one page from the application model through a PagePanel. It
 * builds the panel from the current app's page models, or, inside a tab parent, from the selected
 * tab's app. It then passes its lifecycle on as onCreated, onFront, onBackend and onDestroy. If it
 * is restored after the runtime context is gone, it finishes without building a page. It also
 * keeps a single callback for its next activity result.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.Map;

@Deprecated
public class NormalActivity extends Activity {
	private PagePanel pagePanel;
	private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance with no live runtime context has no model to rebuild from, so it
		// closes at once.
		if (savedInstanceState != null && RuntimeContext.getContext() == null) {
			finish();
		} else {

			PageModel pageModel = modelManager.currentApp().getPageModels().peek();

			// Inside a tab host, the page model peeked above is the tab container. The page shown
			// is the one on top of the selected tab's top app.
			if (getParent() instanceof TabActivity || getParent() instanceof MetroTabActivity) {
				TabPageItemModel tabItem = pageModel.getTabs().get(pageModel.getSelectedTab());
				pageModel = tabItem.getAppModels().peek().getPageModels().peek();
			}

			if (savedInstanceState == null) {
				AppSandbox appSandbox = GlobalSandbox.sandbox().getAppSandbox(
						pageModel.getAppModel().getId());
				pagePanel = WidgetFactory.createPage(pageModel, appSandbox);
			} else {
				// On recreation the runtime context is still alive, so the page is rebuilt from the
				// page model it holds, in its app's sandbox.
				pagePanel = WidgetFactory.createPage(pageModel, GlobalSandbox.sandbox().getAppSandbox(
						pageModel.getAppModel().getId()));
			}

			pagePanel.setActivity(this);

			// The page is sized from the tab parent's content area, and a metro parent also gets
			// the intent's tab map under "metromodel" in the page sandbox.
			if (getParent() instanceof TabActivity) {
				pagePanel.setContentSize(((TabActivity) this.getParent()).getContentRefSize());
			} else if (getParent() instanceof MetroTabActivity) {
				pagePanel.setContentSize(((MetroTabActivity) this.getParent()).getContentSize());
				Map<String, Object> inmap = (Map) this.getIntent().getSerializableExtra(
						"tabPageItemMaps");
				pagePanel.getPageSandbox().put_value("metromodel", inmap);
			}

			// The panel is told it was created before its view becomes the content view.
			pagePanel.onCreated();
			setContentView(pagePanel.getView());
			System.out.println("onCreate:" + this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		pagePanel.onFront();
		System.out.println("onFront:" + this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pagePanel.onBackend();
		System.out.println("onBackend:" + this);
	}

	@Override
	protected void onDestroy() {
		System.out.println("onDestroy:" + this);
		// pagePanel is null when onCreate finished early without building the page
		if (pagePanel != null) {
			pagePanel.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so the Activity's default key handling, such as
		// back finishing it, is skipped and the key is reported as unhandled.
		return false;
	}

	public PagePanel getPagePanel() {
		return pagePanel;
	}

	public void setPagePanel(PagePanel pagePanel) {
		this.pagePanel = pagePanel;
	}

	// receives the result of an activity started for result
	public static interface PageActivityIntentCallBack {
		/**
		 * Receives the request code, result code and result intent of the activity started with
		 * this callback.
		 */
		void onReslut(int requestCode, int resultCode, Intent intent);
	}

	/**
	 * Holds only one callback. A second startActivityForResult call before a result comes back
	 * replaces the first.
	 */
	private PageActivityIntentCallBack pageActivityIntentCallBack;
	private String TAG = this.getClass().getName();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (pageActivityIntentCallBack != null) {
			pageActivityIntentCallBack.onReslut(requestCode, resultCode, data);
		}
		Log.d(TAG, "unregist a callback:" + pageActivityIntentCallBack);
		// Cleared after every result, even when no callback was set, so each registration is used
		// for one result only.
		pageActivityIntentCallBack = null;
	}

	public void startActivityForResult(Intent intent, int requestCode,
			PageActivityIntentCallBack pageActivityIntentCallBack) {
		this.pageActivityIntentCallBack = pageActivityIntentCallBack;
		Log.d(TAG, "regist a callback:" + pageActivityIntentCallBack);
		super.startActivityForResult(intent, requestCode);
	}
}
