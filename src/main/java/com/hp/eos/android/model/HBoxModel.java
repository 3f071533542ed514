package com.hp.eos.android.model;

/**
 * A view that lines its children up from left to right.
 */
public class HBoxModel extends ViewModel {
	private static final long serialVersionUID = 1L;
}
