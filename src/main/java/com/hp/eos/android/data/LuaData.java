package com.hp.eos.android.data;

/**
 * Bytes handed to Lua, such as the encoded JPEG or PNG of an image.
 */
public class LuaData {
	private final byte[] data;

	public LuaData(byte[] data) {
		this.data = data;
	}
}
