package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.EventDispatcher;

/**
 * A binding of an action to an event key of a dispatcher, which Lua can unbind.
 */
public class EventActionWrapper {
	private final EventAction action;
	private final String key;
	private final EventDispatcher dispatcher;

	public EventActionWrapper(EventAction action, String key, EventDispatcher dispatcher) {
		this.action = action;
		this.key = key;
		this.dispatcher = dispatcher;
	}

	public void unbind() {
		dispatcher.unbind(key, action);
	}
}
