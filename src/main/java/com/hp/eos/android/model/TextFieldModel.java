/*
 * Holds the attributes of a single-line text input, which UIModel's reflective merge fills from
 * page data by public field name. The one exception is "keyboard": mergeAttribute here turns a
 * short lowercase name into a KeyboardType constant. destory clears the inherited handlers first
 * and then the three this class adds. The getters and setters read and write the same public
 * fields directly.
 */
package com.hp.eos.android.model;

/**
 * A single-line text input.
 */
public class TextFieldModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public static enum KeyboardType {
		KeyboardTypeNumber, KeyboardTypeDecimal, KeyboardTypeEmailAddress, KeyboardTypePhone, KeyboardTypeUrl
	}

	public String align;
	public String verticalAlign;
	public String placeholder;
	public String fontName;
	public Object color;
	public Object text;
	public boolean password;
	public KeyboardType keyboard;
	/**
	 * NaN marks a size that was never set; UIModel.fillSelfMap drops NaN floats, so an unset size
	 * is not written into the map Lua reads.
	 */
	public float fontSize = Float.NaN;
	public String returnType;
	public Object onDoneClick;
	public boolean editable = true;
	public int maxLength;
	public Object onfocus;
	public Object onblur;

	/**
	 * The keyboard is named in page data as number, decimal, emailaddress, phone or url.
	 */
	@Override
	protected void mergeAttribute(String key, Object value) {
		// Only a String is matched by short name here; any other value, such as a KeyboardType
		// constant, falls through to UIModel's conversion, which matches a constant by identity or
		// exact name.
		if ("keyboard".equals(key) && value instanceof String) {
			// Both sides are compared in lower case, so "Phone" becomes "phone", matches
			// "keyboardtypephone" and selects KeyboardTypePhone.
			String name = ((String) value).toLowerCase();
			// The field is cleared first, so an unknown name such as "text" leaves no keyboard
			// type rather than the one set before.
			keyboard = null;
			for (KeyboardType type : KeyboardType.values()) {
				if (type.name().toLowerCase().equals("keyboardtype" + name)) {
					keyboard = type;
				}
			}
		} else {
			super.mergeAttribute(key, value);
		}
	}

	@Override
	public void destory() {
		// The inherited handlers are dropped first, then this class's own focus, blur and done
		// handlers.
		super.destory();
		onDoneClick = null;
		onfocus = null;
		onblur = null;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public Object getOnDoneClick() {
		return onDoneClick;
	}

	public void setOnDoneClick(Object onDoneClick) {
		this.onDoneClick = onDoneClick;
	}

	public boolean getEditable() {
		return editable;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public Object getColor() {
		return color;
	}

	public void setColor(Object color) {
		this.color = color;
	}

	public Object getText() {
		return text;
	}

	public void setText(Object text) {
		this.text = text;
	}

	public boolean isPassword() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	public KeyboardType getKeyboard() {
		return keyboard;
	}

	public void setKeyboard(KeyboardType keyboard) {
		this.keyboard = keyboard;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getFontName() {
		return fontName;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * 0 or less means no limit.
	 */
	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public Object getOnfocus() {
		return onfocus;
	}

	public Object getOnblur() {
		return onblur;
	}
}
