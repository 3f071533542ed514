package com.hp.eos.android.model;

/**
 * A view whose children scroll; without deceleration a fling stops at once. As a list's, its
 * dragDownMinMovement (reference units, 0 for none) is how far it is pulled down to refresh.
 */
public class ScrollViewModel extends ViewModel {
	private static final long serialVersionUID = 1L;

	public boolean decelerationEnabled = true;
	public float dragDownMinMovement;
	public Object onDragDownStateChanged;
	public Object onDragDownAction;

	public ScrollViewModel() {
		overflow = OverflowType.OverflowTypeScroll;
	}

	public boolean getDecelerationEnabled() {
		return decelerationEnabled;
	}
}
