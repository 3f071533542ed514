/*
 * After the rows are drawn, paints a copy of the top section's header over the top of the list.
 * The header comes from a SectionedBaseAdapter, which is unwrapped first when the list has header
 * or footer views. The copy is cached with its section, and it is rebuilt and measured only when
 * the top section changes.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of sections that keeps the header of the section at the top pinned while its rows scroll.
 */
public class PinnedHeaderListView extends ListView {

	private View pinned;

	private int pinnedSection = -1;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// The top visible row as an adapter position; it is negative while a list header view is
		// still at the top, and then nothing is pinned.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (!(adapter instanceof SectionedBaseAdapter) || first < 0) {
			return;
		}
		SectionedBaseAdapter sections = (SectionedBaseAdapter) adapter;
		int section = sections.getSectionForPosition(first);
		if (section < 0) {
			return;
		}
		if (section != pinnedSection || pinned == null) {
			pinned = sections.getSectionHeaderView(section, section == pinnedSection ? pinned : null, this);
			pinnedSection = section;
			if (pinned == null) {
				return;
			}
			int width = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
			int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			pinned.measure(width, height);
			pinned.layout(0, 0, pinned.getMeasuredWidth(), pinned.getMeasuredHeight());
		}
		// the next section's header pushes the pinned one up
		float offset = 0;
		View next = getChildAt(1);
		// Example: a pinned header 40 px high with the next header row's top at 25 gives an offset
		// of -15.
		if (next != null && sections.isSectionHeader(first + 1) && next.getTop() < pinned.getHeight()) {
			offset = next.getTop() - pinned.getHeight();
		}
		int count = canvas.save();
		canvas.translate(0, offset);
		canvas.clipRect(0, 0, getWidth(), pinned.getMeasuredHeight());
		pinned.draw(canvas);
		canvas.restoreToCount(count);
	}
}
