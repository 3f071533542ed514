package com.hp.eos.android.event.notification;

/**
 * The device was shaken.
 */
public class ShakeEvent extends BaseEvent {

	public ShakeEvent(String key) {
		super(key, true);
	}
}
