package com.hp.h3c.model;

import com.hp.eos.android.model.UIModel;

/**
 * A gesture (pattern) pad of 3 by 3 points; onchange is called with the widget and the pattern
 * drawn, the indexes of the points joined ("0,4,8").
 */
public class GestureModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public Object color;
}
