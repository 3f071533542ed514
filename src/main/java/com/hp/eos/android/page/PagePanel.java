/*
 * The contract for a page the app hosts: accessors for content size, context, model, title and
 * activity; lifecycle callbacks for create, front, backend, idle, navigation back and destroy; and
 * the root view to display.
 */
package com.hp.eos.android.page;

import android.app.Activity;
import android.view.View;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.sandbox.PageSandbox;

public interface PagePanel {
	void setContentSize(ESize size);

	void setContext(AppContext context);

	PageModel getModel();

	void setMain(boolean isMain);

	void onCreated();

	void onDestroy();

	void onBackend();

	void onFront();

	View getView();

	String getTitle();

	void setTitle(String title);

	PageSandbox getPageSandbox();

	boolean onNavBack();

	void onIdle();
	
	public void setActivity(Activity activity);
	
	public Activity getActivity();
}
