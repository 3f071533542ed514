/*
 * Checks the runtime helpers with concrete values. The service registry builds a service by the
 * constructor that fits its arguments, keeps one instance and lets a later registration replace an
 * earlier one. ScreenScale converts lengths both ways, ColorUtils reads colours from strings,
 * lists and numbers, OSUtils compares versions, and EventDispatcher delivers events in binding
 * order.
 */
package com.hp.eos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.event.notification.BaseEvent;
import com.hp.eos.android.event.notification.EventDispatcher;
import com.hp.eos.android.event.notification.action.EventAction;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the start and the pages rest on: the service registry, screen scales, colours,
 * versions and event dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeRulesTest {

    /**
     * Has only a constructor taking a Context, to show that the registry matches a subclass of the
     * declared parameter type.
     */
    public static class ContextService implements IService {
        final Context context;

        public ContextService(Context context) {
            this.context = context;
        }
    }

    public static class PlainService implements IService {
    }

    /**
     * Each registerService below uses the same name, so each replaces the one before.
     */
    @Test
    public void registryBuildsOneInstanceByAssignableConstructorAndLaterRegistrationWins() {
        ESRegistry registry = ESRegistry.getInstance();
        Context activityLike = new ContextWrapper(RuntimeEnvironment.getApplication());
        registry.registerService("rules", ContextService.class, activityLike);
        IService service = registry.getService("rules");
        assertSame(activityLike, ((ContextService) service).context);
        // The second lookup returns the same instance, not a new one.
        assertSame(service, registry.getService("rules"));

        registry.registerService("rules", PlainService.class);
        assertTrue(registry.getService("rules") instanceof PlainService);
        // no constructor takes a String: no service, no exception
        registry.registerService("rules", PlainService.class, "argument");
        assertNull(registry.getService("rules"));
        assertNull(registry.getService("unknown"));
    }

    @Test
    public void screenScaleConvertsBothWays() {
        ScreenScale scale = ScreenScale.createScale(2f, 1.5f, 2f);
        // Lengths scale by 2 and are rounded: 10.4 × 2 = 20.8 becomes 21.
        assertEquals(21, scale.getActualLength(10.4f));
        // Going back divides by 2; font sizes instead scale by 1.5, so 10 becomes 15.
        assertEquals(5f, scale.getRefLength(10), 0f);
        assertEquals(15f, scale.getFontSize(10), 0f);
        ESize size = scale.getRefSize(new ESize(640, 960));
        assertEquals(320f, size.width, 0f);
        assertEquals(480f, size.height, 0f);
        // Both the position and the size of the rectangle double.
        assertEquals(new ERect(2, 4, 200, 100), scale.getActualRect(new ERect(1, 2, 100, 50)));

        Properties spec = new Properties();
        spec.setProperty("scale", "3");
        // The scale key sets the font scale; with no keys the default scale is 1.
        assertEquals(3f, ScreenScale.parse(spec).getFontScale(), 0f);
        assertEquals(1f, ScreenScale.parse(new Properties()).getDefaultScale(), 0f);
    }

    @Test
    public void coloursOfEveryForm() {
        int dflt = Color.MAGENTA;
        // Three digits are each doubled, so #123 reads as 11, 22, 33.
        assertEquals(Color.rgb(0x11, 0x22, 0x33), ColorUtils.getColorFromObject("#123", dflt));
        assertEquals(Color.rgb(0x12, 0x34, 0x56), ColorUtils.getColorFromObject("#123456", dflt));
        // With eight digits the first two are alpha.
        assertEquals(0x80123456, ColorUtils.getColorFromObject("#80123456", dflt));
        assertEquals(Color.RED, ColorUtils.getColorFromObject("red", dflt));
        // An alpha of 0.5 becomes 128 on the 0 to 255 scale.
        assertEquals(Color.argb(128, 1, 2, 3), ColorUtils.getColorFromObject("rgba(1, 2, 3, 0.5)", dflt));
        assertEquals(Color.rgb(1, 2, 3), ColorUtils.getColorFromObject(Arrays.asList(1.0, 2.0, 3.0), dflt));
        // A number is taken as the RGB value, so 255 is full blue with full alpha.
        assertEquals(Color.rgb(0, 0, 0xFF), ColorUtils.getColorFromObject(255.0, dflt));
        assertEquals(dflt, ColorUtils.getColorFromObject("not a colour", dflt));
        assertEquals(dflt, ColorUtils.getColorFromObject(null, dflt));
        // The extra alpha of 0.25 gives 64, that is 0.25 × 255 = 63.75 rounded.
        assertEquals(Color.argb(64, 0xFF, 0, 0), ColorUtils.getColorFromObject("red", 0.25f, dflt));
        // Alpha above 1 stops at 255.
        assertEquals(255, ColorUtils.toNativeAlpha(1.5f));
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, so 10 beats 9 where a string compare would not.
        assertTrue(OSUtils.compareVersion("1.10.0", "1.9.9") > 0);
        assertTrue(OSUtils.compareVersion("1.0", "1.0.1") < 0);
        // A missing part counts as zero, so 1.0 equals 1.0.0.
        assertEquals(0, OSUtils.compareVersion("1.0.0", "1.0"));
        // Any version is greater than null.
        assertTrue(OSUtils.compareVersion("2.0.0", null) > 0);
    }

    /**
     * Records its name when it runs, and stops the event when stop is set.
     */
    private static class Recorder implements EventAction {
        final List<String> seen;
        final String name;
        final boolean stop;

        Recorder(List<String> seen, String name, boolean stop) {
            this.seen = seen;
            this.name = name;
            this.stop = stop;
        }

        @Override
        public void perform(BaseEvent event) {
            seen.add(name);
            if (stop) {
                event.stopPropagation();
            }
        }
    }

    @Test
    public void eventsReachTheFirstActionUnlessBroadcastUntilStopped() {
        EventDispatcher dispatcher = new EventDispatcher();
        List<String> seen = new ArrayList<String>();
        dispatcher.bind("key", new Recorder(seen, "a", false));
        dispatcher.bind("key", new Recorder(seen, "b", true));
        dispatcher.bind("key", new Recorder(seen, "c", false));

        // Without broadcast only the first action bound to the key runs, and the count returned is
        // 1.
        assertEquals(1, dispatcher.dispatchEvent(new BaseEvent("key", false)));
        assertEquals(Arrays.asList("a"), seen);
        seen.clear();
        // With broadcast, actions run in binding order until b stops the event, so c never runs
        // and the count is 2.
        assertEquals(2, dispatcher.dispatchEvent(new BaseEvent("key", true)));
        assertEquals(Arrays.asList("a", "b"), seen);
        // A key with no bound action gives 0.
        assertEquals(0, dispatcher.dispatchEvent(new BaseEvent("other", true)));
    }
}
