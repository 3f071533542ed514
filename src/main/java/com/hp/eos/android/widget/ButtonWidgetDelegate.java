/*
 * Lists the button's label, font, color, alignment and click handler that Lua code can read and
 * set, on top of AbstractWidgetDelegate.
 */
package com.hp.eos.android.widget;

/**
 * A button widget as Lua reaches it.
 */
public interface ButtonWidgetDelegate extends AbstractWidgetDelegate {
	void setOnclick(Object onclick);

	Object getOnclick();

	Object getLabel();

	void setLabel(Object label);

	void setFontSize(float fontSize);

	float getFontSize();

	void setColor(Object color);

	Object getColor();

	boolean getBold();

	void setBold(boolean bold);

	String getAlign();

	void setAlign(String align);
}
