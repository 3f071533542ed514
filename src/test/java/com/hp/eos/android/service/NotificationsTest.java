/*
 * Checks local notifications end to end under Robolectric. Lua on the launched page adds a notice,
 * which must schedule an RTC_WAKEUP alarm, and a boot broadcast to AlarmReceiver must schedule it
 * again after the alarm list is cleared. Firing the alarm's PendingIntent must show one
 * notification and empty the localnotification preferences. Firing the notification's content
 * intent must hand its body to Lua, or, with no root activity, start the launcher activity with
 * that body. A second test builds BackgroundIconService and polls the shadow NotificationManager
 * while the shadow ActivityManager's process list puts the app in the background, then in the
 * foreground.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.deamon.BackgroundIconService;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Local notifications from a page's Lua through the alarm to the notification and back, and the
 * icon shown while the app is in the background; the apps are the test bundle src/test/apps/apps.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Bounds the polling loops of the icon test.
     */
    private static final long TIMEOUT = 10000;

    private Application app;

    private PageContainerActivity activity;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        Assets.apps("apps");
        app = RuntimeEnvironment.getApplication();
        activity = Start.awaitPage(Start.launch());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void fire(PendingIntent pending) throws Exception {
        // send delivers the intent, and idle then drains the main looper so the receivers and
        // activities it triggers have run before the test looks at the results.
        pending.send();
        Start.idle();
    }

    @Test
    public void noticeFiresShowsAndOpensTheApp() throws Exception {
        Page page = Start.page(activity);
        // The notice time is a minute ahead, so the alarm lies in the future.
        Start.eval(page, "registry.getService('localnotification'):addNotice({ id = 'n1', title = 'Meeting',"
                + " action = 'At ten', body = 'agenda', time = " + (System.currentTimeMillis() + 60000) + " })",
                "page");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        // a reboot forgets the alarms; BOOT_COMPLETED schedules the kept notice again
        alarms().getScheduledAlarms().clear();
        // setClass sends the broadcast straight to AlarmReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AlarmReceiver.class));
        Start.idle();
        alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);

        // the alarm shows the notification and forgets the notice
        fire(alarm.operation);
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("At ten", notification.extras.getString(Notification.EXTRA_TEXT));
        // Empty preferences show that the fired notice was removed from the store.
        assertTrue(app.getSharedPreferences("localnotification", Context.MODE_PRIVATE).getAll().isEmpty());

        // a click while the app runs hands the body to Lua
        fire(notification.contentIntent);
        // The clicked body must reach the page as pushed and be kept in the global sandbox as
        // notification_data.
        assertEquals("agenda", Start.await(page, "pushed"));
        assertEquals("agenda", GlobalSandbox.sandbox().get("notification_data"));

        // a click with no page activity running starts the app with the body
        RuntimeContext.setRootActivity(null);
        fire(notification.contentIntent);
        Intent launch = shadowOf(app).getNextStartedActivity();
        // Skips activities started earlier, such as at launch, until it reaches one that carries a
        // body extra.
        while (launch != null && launch.getStringExtra("body") == null) {
            launch = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(launch);
        // The started intent must target the package's launcher activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                launch.getComponent());
        assertEquals("agenda", launch.getStringExtra("body"));
    }

    @Test
    public void iconShowsWhileTheAppIsInTheBackground() throws Exception {
        // The launch already started the service, and its intent is reused so the service is built
        // with the same extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundIconService.class.getName(), started.getComponent().getClassName());
        // The notification id is the app_name string resource id, looked up by name.
        int id = app.getResources().getIdentifier("app_name", "string", app.getPackageName());
        BackgroundIconService service = Robolectric.buildService(BackgroundIconService.class, started)
                .create().startCommand(0, 1).get();
        try {
            ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            // An empty process list means the app is not in the foreground, so the icon must
            // appear; the loop polls every 100 ms for up to TIMEOUT instead of asserting at once.
            shadowOf(manager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
            long end = System.currentTimeMillis() + TIMEOUT;
            while (notifications().getNotification(id) == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertNotNull(notifications().getNotification(id));

            ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(
                    app.getPackageName(), android.os.Process.myPid(), null);
            // A foreground entry for this package and pid must make the icon go away.
            front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf(manager).setProcesses(Collections.singletonList(front));
            end = System.currentTimeMillis() + TIMEOUT;
            while (notifications().getNotification(id) != null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertNull(notifications().getNotification(id));
        } finally {
            // Stops the service's notification work even when an assertion fails, so it does not
            // outlive the test.
            service.stopNotification();
        }
    }
}
