/*
 * String keys under which push, foreground and background, open-URL, shake and keyboard-frame
 * events are bound and dispatched; the two keyboard values carry an "EventKey" prefix themselves,
 * unlike the others.
 */
package com.hp.eos.android.event.notification;

public class EventConstants {
    public static final String EventKeyPushTokenUpdated = "PushTokenUpdated";
    public static final String EventKeyPushNotification = "PushNotification";
    public static final String EventKeyAppOnForegroundEvent = "OnForeground";
    public static final String EventKeyAppOnBackgroundEvent = "OnBackground";
    public static final String EventKeyHandleOpenURLEvent = "HandleOpenURL";
    public static final String EventKeyShake = "Shake";

    public static final String EventKeyKeyboardRectChangedEvent = "EventKeyKeyBoardRectChanged";
    public static final String EventKeyKeyboardRectWillChangedEvent = "EventKeyKeyBoardRectWillChange";
}
