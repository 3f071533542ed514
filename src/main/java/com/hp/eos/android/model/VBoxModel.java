package com.hp.eos.android.model;

/**
 * A view that stacks its children from top to bottom.
 */
public class VBoxModel extends ViewModel {
	private static final long serialVersionUID = 1L;
}
