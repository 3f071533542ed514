package com.hp.eos.android.model;

/**
 * A busy indicator, shown while not hidden.
 */
public class BusyModel extends UIModel {
	private static final long serialVersionUID = 1L;
}
