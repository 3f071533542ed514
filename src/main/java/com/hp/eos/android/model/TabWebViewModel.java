package com.hp.eos.android.model;

/**
 * A web view shown as a page of tabs.
 */
public class TabWebViewModel extends WebViewModel {
	private static final long serialVersionUID = 1L;
}
