/*
 * A concrete page that builds a root view widget from the page model's layout inside its own
 * layout container and sizes it to the content size. onCreated loads scripts, builds the root
 * widget once, publishes it to the sandbox, runs the script's onCreated hook, then measures and
 * lays out, with the created flag guarding against a repeat. onFront and onBackend are guarded by
 * the front flag and pass the event to the root widget before the base class. getView returns the
 * container, which exists from construction.
 */
package com.hp.eos.android.page;

import android.util.Log;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.ViewWidget;

public class Page extends AbstractPagePanel {
	@Override
	public String toString() {
		return "<" + Page.class.getName() + " model=" + pageModel + ">";

	}

	private EOSLayout root = new EOSLayout(RuntimeContext.getContext());
	/**
	 * The orientation is captured at construction, and onCreated compares it with the current one.
	 */
	private int orientation = root.getResources().getConfiguration().orientation;
	protected ViewWidget<ViewModel> rootWidget;
	private ESize contentSize;

	public Page(PageModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		// The first content size is the app window size converted through the app sandbox's scale,
		// used until setContentSize is called.
		contentSize = pageSandbox.getAppSandbox().scale.getRefSize(DeviceService.deviceService.getAppWindowSize());
	}

	@Override
	public void setContentSize(ESize size) {
		contentSize = size;
		// Before creation the size is only stored, and onCreated applies it.
		if (created) {
			reloadSize(contentSize);
		}
	}

	public void reloadSize(ESize size) {
		// Measures against the given size but keeps only its width and height, pinning the root at
		// (0, 0) before reloading the rect.
		ERect rc = this.rootWidget.measureRect(size);
		rootWidget.setCurrentRect(new ERect(0, 0, rc.width, rc.height));
		rootWidget.reloadRect();
	}

	@Override
	public void onCreated() {
		if (!created) {
			Log.d(TAG, "page:create - " + this);
			if (null != pageSandbox) {
				pageSandbox.loadScripts();
			}
			// super.onCreated is not called. Scripts load above, and the lifecycle hook runs below
			// only after the root widget has been pushed into the sandbox under the layout's
			// itemId, or "_root" when it has none.
			if (rootWidget == null) {
				ViewModel rootModel = pageModel.getLayout();
				// A page with no layout still gets an empty root view model.
				if (null == rootModel) {
					rootModel = new ViewModel();
				}
				rootWidget = new ViewWidget<ViewModel>(rootModel, root,
						pageSandbox);

				if (null != rootModel.itemId) {
					pageSandbox.pushGlobalObject(rootModel.itemId, rootWidget);
				} else {
					pageSandbox.pushGlobalObject("_root", rootWidget);
				}
				this.reloadSize(contentSize);
				rootWidget.createView();
			}
			if (null != rootWidget) {
				if (null != pageSandbox) {

					long startTime = System.currentTimeMillis();

					try {
						pageSandbox.lifecycle.onCreated(context);
					} catch (LuaErrorException e) {
						e.printStackTrace();
					}

					long endTime = System.currentTimeMillis();
					System.out.println(pageModel.getId()
							+ "lifecycle.onCreate:use time----"
							+ (endTime - startTime));

				}
				// If the orientation is unchanged since construction, the size is recomputed from
				// the current window, which discards any size given earlier through
				// setContentSize. After a rotation the stored size is kept.
				if (orientation == root.getResources().getConfiguration().orientation) {
					contentSize = pageSandbox
							.getAppSandbox()
							.scale.getRefSize(
									DeviceService.deviceService
											.getAppWindowSize());
				}

				this.reloadSize(contentSize);
				// created is set only after the final sizing, so setContentSize re-lays out only a
				// fully built page.
				created = true;
			}

		}
	}

	public boolean isFront() {
		return front;
	}

	@Override
	public void onFront() {
		if (!front) {
			Log.d(TAG, "page:front - " + this);
			if (rootWidget != null) {
				rootWidget.onFront();
			}
			super.onFront();
			front = true;
		}
	}

	@Override
	public void onBackend() {
		if (isFront()) {
			Log.d(TAG, "page:backend - " + this);
			if (rootWidget != null) {
				rootWidget.onBackend();
			}
			super.onBackend();
			front = false;
		}
	}

	@Override
	public void onDestroy() {
		// The root widget gets onDestroy only if the page was created, but the base cleanup runs
		// either way.
		if (isCreated()) {
			Log.d(TAG, "page:destory - " + this);
			if (rootWidget != null) {
				rootWidget.onDestroy();
			}
		}
		super.onDestroy();
	}

	public View getView() {
		return root;
	}
}
