package com.hp.eos.android.event;

/**
 * A Lua function failed, or was not found.
 */
public class LuaErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public LuaErrorException(String message) {
		super(message);
	}
}
