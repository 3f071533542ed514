package com.hp.eos.android.model;

/**
 * An image: its source (a path or URI, a LuaImage or a Bitmap) and how it fills the frame.
 */
public class ImageModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public Object src;
	public String scale;
}
