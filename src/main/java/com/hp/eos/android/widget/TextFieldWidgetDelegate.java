/*
 * Declares the text field calls a Lua script can make: alignment, color, text, focus, password
 * mode, keyboard type, maximum length, placeholder and font size. Every item except focus is a
 * getter and setter pair. Only setText is marked @UIThread.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextFieldModel;

/**
 * A text field widget as Lua reaches it.
 */
public interface TextFieldWidgetDelegate extends AbstractWidgetDelegate {
	void setAlign(String align);

	String getAlign();

	void setVerticalAlign(String verticalAlign);

	String getVerticalAlign();

	void setColor(Object color);

	Object getColor();

	Object getText();

	@UIThread
	void setText(Object text);

	void setFocus();

	void clearFocus();

	void setPassword(boolean password);

	boolean getPassword();

	void setKeyboard(Object keyboard);

	TextFieldModel.KeyboardType getKeyboard();

	void setMaxLength(Object maxLength);

	int getMaxLength();

	String getPlaceholder();

	void setPlaceholder(String placeholder);

	float getFontSize();

	void setFontSize(float fontSize);
}
