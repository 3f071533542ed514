package com.hp.eos.android.model;

/**
 * An on/off switch; onchange is called with the widget and the new value.
 */
public class SwitchModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public boolean value;
}
