/*
 * Flattens sections into one list for a ListView: each section takes one header row followed by
 * its rows. Every flat position is mapped back to a section and a row by walking the sections from
 * the start. Subclasses supply the counts, items and views, and the inherited adapter calls are
 * answered through those mappings, with header rows disabled and given their own view type.
 */
package com.hp.eos.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter of sections: its flat list holds, for each section, one header row and then the
 * section's rows.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	/**
	 * View type ids; getViewTypeCount returns 2, so these must stay 0 and 1.
	 */
	private static final int HEADER = 0;
	private static final int ITEM = 1;

	public SectionedBaseAdapter() {
	}

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			count += getCountForSection(section) + 1;
		}
		return count;
	}

	/**
	 * The section of a flat position.
	 */
	public int getSectionForPosition(int position) {
		// Example: sections of 2 and 3 rows span flat positions 0-2 and 3-6, so position 4 falls
		// in section 1. Past the end, or with no sections, the result is -1.
		int start = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			int end = start + getCountForSection(section) + 1;
			if (position < end) {
				return section;
			}
			start = end;
		}
		return -1;
	}

	/**
	 * The row within its section of a flat position; -1 for a section header.
	 */
	public int getPositionInSectionForPosition(int position) {
		int start = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			int end = start + getCountForSection(section) + 1;
			if (position < end) {
				// Position 4 with start 3 gives row 0, while the header row at start gives -1.
				return position - start - 1;
			}
			start = end;
		}
		return -1;
	}

	public boolean isSectionHeader(int position) {
		// The section check stops positions past the end, which also give -1, from counting as
		// headers.
		return getSectionForPosition(position) >= 0 && getPositionInSectionForPosition(position) < 0;
	}

	@Override
	public Object getItem(int position) {
		int row = getPositionInSectionForPosition(position);
		return row < 0 ? null : getItem(getSectionForPosition(position), row);
	}

	@Override
	public long getItemId(int position) {
		int row = getPositionInSectionForPosition(position);
		return row < 0 ? -1 : getItemId(getSectionForPosition(position), row);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? HEADER : ITEM;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int row = getPositionInSectionForPosition(position);
		return row < 0 ? getSectionHeaderView(section, convertView, parent)
				: getItemView(section, row, convertView, parent);
	}
}
