/*
 * Checks that events reach a page's Lua handlers: events bound and posted from Lua, an
 * accelerometer shake, the app going to the background, and a launch intent extra treated as an
 * opened push. Each test resets the runtime and selects the "apps" bundle in setUp before
 * launching its own activity, because the shake test must add a sensor first and the push test
 * launches with its own intent. The await helper polls a Lua global, idling the main looper
 * between reads, until it equals the expected value or TIMEOUT passes. It returns the last value
 * read, so a failing assertEquals shows what Lua actually held.
 */
package com.hp.eos.android.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.page.Page;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Events bound and posted from Lua, and those of the device and the app: shake, foreground and
 * background, a push opened; the apps are the test bundle src/test/apps/apps.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Milliseconds that await keeps polling before it gives up and returns whatever it last read.
     */
    private static final long TIMEOUT = 10000;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        Assets.apps("apps");
    }

    /**
     * With an empty script, eval only reads the named global back; the loop runs at least once
     * because value starts null, and expected must not be null.
     */
    private static Object await(Page page, String global, Object expected) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        Object value = null;
        while (!expected.equals(value) && System.currentTimeMillis() < end) {
            Start.idle();
            value = Start.eval(page, "", global);
        }
        return value;
    }

    @Test
    public void luaBindsPostsAndUnbinds() throws Exception {
        Page page = Start.page(Start.awaitPage(Start.launch()));
        // Three handlers on 'ping' in bind order: the first records the event data, the second
        // records itself and stops propagation, so the third should never run.
        Start.eval(page, "got = {}"
                + " first = sandbox:bind('ping', function(event) got[#got + 1] = 'first ' .. event:getData() end)"
                + " sandbox:bind('ping', function(event) got[#got + 1] = 'second'; event:stopPropagation() end)"
                + " sandbox:bind('ping', function(event) got[#got + 1] = 'third' end)"
                + " sandbox:post('ping', 'hello')", "got");
        // The expected list follows bind order and ends at the second handler, which stopped the
        // event.
        assertEquals(Arrays.asList("first hello", "second"), await(page, "got", Arrays.asList("first hello", "second")));

        // unbound, the first no longer hears; the second still stops the third
        Start.eval(page, "got = {}; first:unbind(); sandbox:post('ping', 'again')", "got");
        // With the first handler unbound, the second now runs first and still keeps the third from
        // hearing the event.
        assertEquals(Arrays.asList("second"), await(page, "got", Arrays.asList("second")));
    }

    @Test
    public void shakeForegroundAndBackgroundReachLua() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Added before the launch, so the accelerometer is already there when the page looks it up
        // and registers its shake listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PageContainerActivity activity = Start.awaitPage(Start.launch());
        Page page = Start.page(activity);
        // the page binds its handlers as it is built, before the activity resumes
        assertEquals(Arrays.asList("OnForeground"), await(page, "events", Arrays.asList("OnForeground")));

        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Two readings, x at 0 and then at 90, a tenth of a second apart; the jump between them is
        // what the page is expected to report as a shake.
        for (float x : new float[] { 0, 90 }) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[] { x, 0, 0 }).build());
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("OnForeground", "Shake"),
                await(page, "events", Arrays.asList("OnForeground", "Shake")));

        // stopped while another app is in front
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // With an empty process list, ActivityManager reports none of this app's processes as
        // running in front when onStop looks.
        shadowOf(manager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        // Instrumentation calls onStop straight on the activity, outside the Robolectric
        // controller, as the system would when another app comes in front.
        new Instrumentation().callActivityOnStop(activity);
        assertEquals(Arrays.asList("OnForeground", "Shake", "OnBackground"),
                await(page, "events", Arrays.asList("OnForeground", "Shake", "OnBackground")));
        // destroyed before the shake listener's pause is over
        new Instrumentation().callActivityOnDestroy(activity);
        // Advancing the main looper three seconds runs any callbacks posted with a delay before
        // the destroy; the test passes as long as none of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void pushOpenedAtLaunchReachesLua() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent from the package manager names the app's main activity; its class is
        // loaded from the component so the launch uses exactly that intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("body", "{\"news\": 1}");
        Page page = Start.page(Start.awaitPage(Start.launch(
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent)));
        // The extra arrives in Lua unchanged, and the same string is also kept in the global
        // sandbox under 'notification_data'.
        assertEquals("{\"news\": 1}", await(page, "pushed", "{\"news\": 1}"));
        assertEquals("{\"news\": 1}", Start.eval(page,
                "data = sandbox:getGlobalSandbox():get('notification_data')", "data"));
    }
}
