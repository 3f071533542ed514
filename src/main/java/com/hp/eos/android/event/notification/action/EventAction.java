package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.BaseEvent;

/**
 * What runs when an event it is bound to is dispatched.
 */
public interface EventAction {
	void perform(BaseEvent event);
}
