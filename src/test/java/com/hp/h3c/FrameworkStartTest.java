/*
 * Starts the generic EOSApplication through BootstrapActivity and checks that it hands over to a
 * plain PageContainerActivity whose page shows the bootstrap title.
 */
package com.hp.h3c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.hp.eos.android.EOSApplication;
import com.hp.eos.android.activity.BootstrapActivity;
import com.hp.eos.android.activity.PageContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The framework's own start: its application, launcher and page activity show the bootstrap
 * app's index page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EOSApplication.class)
public class FrameworkStartTest {

    @Test
    public void frameworkLauncherShowsTheBootstrapIndexPage() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The launcher is named explicitly rather than taken from the package's launch intent.
        intent.setClassName(RuntimeEnvironment.getApplication(), BootstrapActivity.class.getName());
        PageContainerActivity activity = Start.awaitPage(Start.launch(BootstrapActivity.class, intent));
        // assertSame on the class rejects any subclass of PageContainerActivity.
        assertSame(PageContainerActivity.class, activity.getClass());
        assertEquals("Hello from Bootstrap", Start.title(Start.page(activity)));
    }
}
