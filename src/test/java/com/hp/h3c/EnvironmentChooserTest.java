/*
 * Starts the app with runtime=on and a Test environment added to app.properties, picks Test in the
 * chooser dialog and answers the clear-data alert. Each test then waits for the page and checks
 * that the current config environment is "test". It also checks whether the marker file created
 * before the launch survived, which shows whether the local data was cleared.
 */
package com.hp.h3c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.hp.eos.android.conf.SystemConfig;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * With runtime=on the launcher asks for the environment, then whether to clear the local data;
 * either answer starts the runtime in that environment.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentChooserTest {

    /**
     * Created before each launch; whether it still exists afterwards shows whether the local data
     * was cleared.
     */
    private File marker;

    @Before
    public void chooseEnvironments() throws Exception {
        Start.reset();
        // The built app.properties is read and extended rather than replaced, so its other
        // settings still apply.
        String properties = IOUtils.toString(RuntimeEnvironment.getApplication().getAssets()
                .open("app.properties"), "UTF-8");
        // runtime.test=Test adds the environment that the chooser shows as the Test button, next
        // to Default.
        Assets.change(Collections.singletonMap("app.properties",
                (properties + "runtime=on\nruntime.test=Test\n").getBytes("UTF-8")));
        // the storage home holds data of an earlier run
        marker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Demo/data/marker");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
    }

    /**
     * Picks the Test environment, answers the clear question, and waits for the page.
     */
    private void start(int answer) throws Exception {
        Activity launcher = Start.launch();
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Checks that Default is offered before Test is picked.
        assertNotNull(button(chooser, "Default"));
        button(chooser, "Test").performClick();
        // Lets the click's work run so the clear-data alert appears.
        Start.idle();
        assertEquals("Clear local data?", shadowOf(Start.alert()).getTitle().toString());
        Start.alert().getButton(answer).performClick();
        Start.idle();
        assertNotNull(Start.awaitPage(launcher));
        // The environment key is lower case even though the button reads Test.
        assertEquals("test", SystemConfig.CURRENT.getEnv());
    }

    /**
     * Depth-first search for the first Button whose text equals text exactly; null when none
     * matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void keepingTheDataStarts() throws Exception {
        // BUTTON_NEGATIVE declines the clearing, so the marker stays.
        start(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(marker.exists());
    }

    @Test
    public void clearingTheDataStarts() throws Exception {
        // BUTTON_POSITIVE accepts it, and the marker is gone by the time the page shows.
        start(DialogInterface.BUTTON_POSITIVE);
        assertFalse(marker.exists());
    }
}
