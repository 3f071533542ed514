package com.hp.eos.android.widget;

/**
 * A tool bar widget as Lua reaches it.
 */
public interface ToolBarWidgetDelegate extends AbstractWidgetDelegate {
	void addChild(Object child);

	void removeAllChildren();
}
