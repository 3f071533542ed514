package com.hp.eos.android.model;

/**
 * A list of sections, which may be pulled down to refresh: dragDownMinMovement (reference units,
 * 0 for none) is how far, dragDownLayout the cell shown above the list.
 */
public class SectionListModel extends ListModel {
	private static final long serialVersionUID = 1L;

	public float dragDownMinMovement;
	public Object dragDownLayout;
	public Object onDragDownStateChanged;
	public Object onDragDownAction;

	public void setDragDownLayout(Object dragDownLayout) {
		this.dragDownLayout = dragDownLayout;
	}
}
