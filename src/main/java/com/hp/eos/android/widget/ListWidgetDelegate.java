/*
 * Lists the list operations Lua code can call: scrolling to a section, row, position or title,
 * replacing the data, reloading, and closing a pull-down refresh.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.UIThread;

/**
 * A list widget as Lua reaches it.
 */
public interface ListWidgetDelegate extends AbstractWidgetDelegate {
	void scrollToIndexByTitle(String title, boolean animated);

	void scrollToPosition(int position);

	void setDataProvider(Object data);

	void reload(Integer section, Integer row);

	void scrollTo(int section, int row, boolean animated);

	void scrollTo(int section, int row);

	void scrollTo(int section);

	@UIThread
	void closeDragDown();
}
