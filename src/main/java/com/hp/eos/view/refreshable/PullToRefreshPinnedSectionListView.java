/*
 * Puts a list of sections with pinned headers under the pull-to-refresh behaviour, always pulling
 * vertically. It creates the list and tells the base class whether the list sits at its start or
 * its end.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.hp.eos.android.view.PinnedHeaderListView;

/**
 * A list of sections with pinned headers that can be pulled down to refresh.
 */
public class PullToRefreshPinnedSectionListView extends PullToRefreshBase<ListView> {

	public PullToRefreshPinnedSectionListView(Context context, PullInfoBase widget) {
		super(context, widget);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new PinnedHeaderListView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		View first = mRefreshableView.getChildAt(0);
		// At the start only when the first item is shown with its top not above the list's top; a
		// list with no child views counts as at the start.
		return mRefreshableView.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= 0);
	}

	@Override
	protected boolean isReadyForPullEnd() {
		int last = mRefreshableView.getCount() - 1;
		View lastChild = mRefreshableView.getChildAt(mRefreshableView.getChildCount() - 1);
		// At the end only when the last item is visible and its bottom fits inside the list's
		// height.
		return mRefreshableView.getLastVisiblePosition() >= last
				&& (lastChild == null || lastChild.getBottom() <= mRefreshableView.getHeight());
	}
}
