package com.hp.eos.android.event.notification;

/**
 * The app came to the foreground or went to the background; the state is the event key.
 */
public class HandleAppProcessesEvent extends BaseEvent {

	public HandleAppProcessesEvent(String state) {
		super(state, true);
	}
}
