/*
 * Adapts a Lua function to EventAction: each dispatch calls it with the event and discards any
 * result.
 */
package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.BaseEvent;
import com.hp.eos.luajava.LuaFunction;

/**
 * Calls a Lua function with the event.
 */
public class LuaEventAction implements EventAction {
	private final LuaFunction function;

	public LuaEventAction(LuaFunction function) {
		this.function = function;
	}

	@Override
	public void perform(BaseEvent event) {
		function.executeWithoutReturnValue(event);
	}
}
