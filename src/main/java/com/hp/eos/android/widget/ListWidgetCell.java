package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.view.EOSLayout;

/**
 * A reusable row of a list, holding the widget of one cell layout; its identifier names the layout.
 */
public class ListWidgetCell extends EOSLayout {
	public String identifier;

	private AbstractUIWidget<?> widget;

	public ListWidgetCell(Context context) {
		super(context);
	}

	public AbstractUIWidget<?> getWidget() {
		return widget;
	}

	/**
	 * A widget with a view of its own has that view put in the cell.
	 */
	public void setWidget(AbstractUIWidget<?> widget) {
		this.widget = widget;
		if (widget != null) {
			View view = widget.innerView();
			if (view != null && view != this) {
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				addView(view);
			}
		}
	}
}
