/*
 * A base page panel that holds a page's model, its script sandbox, icons, title and flags, and
 * passes lifecycle events to the sandbox's lifecycle object. Each forwarding method does nothing
 * when no sandbox is set, and prints a LuaErrorException instead of throwing it. onDestroy
 * releases the icons and the sandbox and clears the references, so later lifecycle calls become
 * no-ops.
 */
package com.hp.eos.android.page;

import android.app.Activity;
import android.graphics.Bitmap;

import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.PageSandbox;

public abstract class AbstractPagePanel implements PagePanel {
	protected final String TAG = getClass().getSimpleName();
	protected Bitmap iconNormal;
	protected Bitmap iconHighlight;
	protected boolean created = false;
	protected boolean main;
	protected String title;
	protected boolean front = false;
	protected PageModel pageModel;
	protected PageSandbox pageSandbox;
	protected AppContext context;
	protected Activity activity;

	public boolean isCreated() {
		return created;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public AbstractPagePanel() {
	}

	public AbstractPagePanel(PageModel pageModel, PageSandbox pageSandbox) {
		this();
		this.pageModel = pageModel;
		this.pageSandbox = pageSandbox;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public PageSandbox getPageSandbox() {
		return pageSandbox;
	}

	@Override
	public void onCreated() {
		// Scripts are loaded before the lifecycle call so the script side is in place to handle
		// it. This version does not set created.
		if (null != pageSandbox) {
			pageSandbox.loadScripts();
			try {
				pageSandbox.lifecycle.onCreated(context);
			} catch (LuaErrorException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Each bitmap is recycled only when present and not already recycled. The sandbox gets its
		// onDestroy lifecycle call before destroy() and is then dropped, so a second onDestroy
		// finds nothing left to release.
		pageModel = null;
		if (iconNormal != null && !iconNormal.isRecycled()) {
			iconNormal.recycle();
			iconNormal = null;
		}

		if (iconHighlight != null && !iconHighlight.isRecycled()) {
			iconHighlight.recycle();
			iconHighlight = null;
		}
		if (pageSandbox != null) {
			try {
				pageSandbox.lifecycle.onDestroy();
			} catch (LuaErrorException e) {
				e.printStackTrace();
			}
			pageSandbox.destroy();
			pageSandbox = null;
		}

	}

	@Override
	public void onFront() {
		if (null != pageSandbox) {
			try {
				pageSandbox.lifecycle.onFronted();
			} catch (LuaErrorException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setContext(AppContext context) {
		this.context = context;

	}

	@Override
	public void onBackend() {
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean onNavBack() {
		// Returns the script's answer. It returns false when there is no sandbox or the script
		// throws.
		if (null != pageSandbox) {
			try {
				return pageSandbox.lifecycle.onNavBack();
			} catch (LuaErrorException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void onIdle() {
		if (null != pageSandbox) {
			try {
				pageSandbox.lifecycle.onIdle();
			} catch (LuaErrorException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public PageModel getModel() {
		return pageModel;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

}
