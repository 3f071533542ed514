package com.hp.eos.android.event.notification;

/**
 * A notification was opened; its body is the payload as text.
 */
public class PushNotificationEvent extends BaseEvent {
	private final String body;

	public PushNotificationEvent(String body) {
		super(EventConstants.EventKeyPushNotification, true);
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
