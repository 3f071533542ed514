/*
 * Declares the child operations a Lua script can call on a view widget: adding at the end or at an
 * index, removing by object, index or id, listing the children, and laying them out again.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;

import java.util.List;

/**
 * A view widget as Lua reaches it: its children.
 */
public interface ViewWidgetDelegate extends AbstractWidgetDelegate {
	void reLayoutChildren();

	Delegate addChild(Object child);

	Delegate addChild(Object child, int idx);

	Delegate addChild_at(Object child, int idx);

	@Deprecated
	void removeChildById(String id);

	void _LUA_removeAllChildren();

	void removeChild(Object child);

	void removeChildAt(int idx);

	List<AbstractUIWidget<?>> listChildren();
}
