package com.hp.eos.android.event.notification;

/**
 * An event posted from Lua, with its data; it reaches every bound action.
 */
public class LuaEvent extends BaseEvent {
	private final Object data;

	public LuaEvent(String key, Object data) {
		super(key, true);
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
