package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.view.refreshable.LoadingLayout;
import com.hp.eos.view.refreshable.PullInfoBase;
import com.hp.eos.view.refreshable.PullToRefreshScrollView;

/**
 * A view whose children scroll vertically inside its frame. The scroll view reports touches and
 * scrolling to the model's handlers; with a dragDownMinMovement it is pulled down to refresh, as
 * the list is.
 */
public class ScrollViewWidget extends ViewWidget<ScrollViewModel> implements PullInfoBase {

	private PullToRefreshScrollView scrollView;

	public ScrollViewWidget(ScrollViewModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return scrollView;
	}

	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);
		scrollView = new PullToRefreshScrollView(context, this);
		scrollView.setPullToRefreshEnabled(model.dragDownMinMovement != 0);
		scrollView.getRefreshableView().addView(view, new FrameLayout.LayoutParams(0, 0));
	}

	/**
	 * The content is as large as the children reach.
	 */
	@Override
	public void reloadRect() {
		super.reloadRect();
		if (view != null && currentRect != null && pageSandbox.getAppSandbox() != null) {
			float bottom = currentRect.height;
			for (AbstractUIWidget<?> widget : subitems) {
				ERect child = widget.getCurrentRect();
				if (child != null && !widget.model.isHidden()) {
					bottom = Math.max(bottom, child.y + child.height);
				}
			}
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			params.width = scale.getActualLength(currentRect.width);
			params.height = scale.getActualLength(bottom);
			view.setLayoutParams(params);
		}
	}

	@Override
	public void setLoadingLayout(LoadingLayout layout) {
	}

	/**
	 * dragDownMinMovement is kept in reference units; 0 turns pulling off.
	 */
	@Override
	public int getDragDownMinMovement() {
		return scale.getActualLength(model.dragDownMinMovement);
	}

	@Override
	public View getPullDragDownView() {
		return null;
	}

	public void _LUA_setOnDragDownStateChanged(Object change) {
		model.onDragDownStateChanged = change;
	}

	@Override
	public void onDragDownStateChange(boolean ready) {
		if (model.onDragDownStateChanged instanceof LuaFunction) {
			((LuaFunction) model.onDragDownStateChanged).executeWithoutReturnValue(this, ready);
		}
	}

	public void _LUA_setOnDragDownAction(Object action) {
		model.onDragDownAction = action;
	}

	/**
	 * The refresh stays open until Lua calls closeDragDown.
	 */
	@Override
	public void onDragDownAction(boolean refresh) {
		if (model.onDragDownAction instanceof LuaFunction) {
			((LuaFunction) model.onDragDownAction).executeWithoutReturnValue(this, refresh);
		}
	}

	public void closeDragDown() {
		scrollView.onRefreshComplete();
	}
}
