package com.hp.eos.android.event.notification;

/**
 * An event by its key. A broadcast event reaches every bound action until one stops its
 * propagation; any other reaches the first one only.
 */
public class BaseEvent {
	private final String key;
	private final boolean broadcast;
	private boolean propagationStopped;

	public BaseEvent(String key, boolean broadcast) {
		this.key = key;
		this.broadcast = broadcast;
	}

	public String getKey() {
		return key;
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public boolean isPropagationStopped() {
		return propagationStopped;
	}

	public void stopPropagation() {
		propagationStopped = true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + key + ")";
	}
}
