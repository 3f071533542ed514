package com.hp.eos.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Moving between apps and pages from a page's Lua, Back, and the stacks of apps and pages; the apps
 * are the test bundle src/test/apps/apps.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static final long TIMEOUT = 10000;

    private PageContainerActivity activity;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        Assets.apps("apps");
        activity = Start.awaitPage(Start.launch());
    }

    /**
     * Runs Lua in the page on top, then lets the UI show what it asked for.
     */
    private void lua(String script) throws Exception {
        Start.eval(Start.page(activity), script, "sandbox");
        Start.idle();
    }

    /**
     * The stack of apps and their pages, bottom first, as "app/page".
     */
    private static List<String> stack() {
        List<String> pages = new ArrayList<String>();
        for (ApplicationModel app : ApplicationModelManager.getInstance().appModels()) {
            for (PageModel page : app.getPageModels()) {
                pages.add(app.getId() + "/" + page.getId());
            }
        }
        return pages;
    }

    private void back() throws Exception {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.idle();
    }

    @Test
    public void luaPushesAndPopsAppsAndPages() throws Exception {
        assertEquals("Home", Start.awaitTitle(activity, "Home"));
        lua("local context = helper:appContext({ appId = 'Bootstrap', pageId = 'detail',"
                + " sandbox = sandbox });"
                + " appSwitchService:pushApp(context)");
        assertEquals("Detail", Start.awaitTitle(activity, "Detail"));
        assertEquals("detail", Start.eval(Start.page(activity), "", "asked"));
        lua("local context = helper:appContext({ appId = 'Second', sandbox = sandbox });"
                + " appSwitchService:pushApp(context)");
        assertEquals("Second", Start.awaitTitle(activity, "Second"));
        assertEquals(Arrays.asList("Bootstrap/home", "Bootstrap/detail", "Second/index"), stack());
        // an app that is not installed is refused, and the stack stays
        lua("local context = helper:appContext({ appId = 'Ghost', sandbox = sandbox });"
                + " appSwitchService:pushApp(context)");
        assertEquals(Arrays.asList("Bootstrap/home", "Bootstrap/detail", "Second/index"), stack());

        lua("local context = helper:appContext({});"
                + " appSwitchService:popApp(context)");
        assertEquals("Detail", Start.awaitTitle(activity, "Detail"));
        // Back asks the page, whose onNavBack pops it; its onDestroy runs
        back();
        assertEquals("Home", Start.awaitTitle(activity, "Home"));
        assertEquals("detail", GlobalSandbox.sandbox().get("destroyed"));
        assertEquals(Arrays.asList("Bootstrap/home"), stack());

        lua("local context = helper:appContext({ pageId = 'detail' });"
                + " appSwitchService:switchPage(context)");
        assertEquals("Detail", Start.awaitTitle(activity, "Detail"));
        assertEquals(Arrays.asList("Bootstrap/detail"), stack());
        lua("local context = helper:appContext({ appId = 'Second' });"
                + " appSwitchService:switchApp(context)");
        assertEquals("Second", Start.awaitTitle(activity, "Second"));
        assertEquals(Arrays.asList("Second/index"), stack());
        // popping to an app that is not on the stack stops at the last app
        lua("local context = helper:appContext({ appId = 'Ghost' });"
                + " appSwitchService:popApp(context)");
        assertEquals(Arrays.asList("Second/index"), stack());
    }

    @Test
    public void backOnTheLastPageAsksFirstThenExits() throws Exception {
        Thread.sleep(3100);
        back();
        assertEquals("Press Back again to exit.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ApplicationModelManager.getInstance().appCount());

        // the second Back within three seconds ends the process
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            back();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, ApplicationModelManager.getInstance().appCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabPagesShowInTheirHosts() throws Exception {
        Page home = Start.page(activity);
        lua("local context = helper:appContext({ appId = 'Bootstrap', pageId = 'tabs' });"
                + " appSwitchService:pushApp(context)");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), intent.getComponent().getClassName());
        TabActivity host = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        assertEquals(1, host.getTabHost().getCurrentTab());
        assertEquals("Tab two", tab(host, null));
        // the user chooses the first tab; turned, its activity is made again from saved state
        host.getTabHost().setCurrentTab(0);
        assertEquals("Tab one", tab(host, null));
        assertEquals("Tab one", tab(host, new Bundle()));

        // Back on the page activity, under the tab page that no fragment shows, asks no page
        final Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                thrown[0] = e;
            }
        });
        try {
            back();
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(thrown[0]);

        Start.eval(home, "local context = helper:appContext({ pageId = 'metro' });"
                + " appSwitchService:switchPage(context)", "sandbox");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetroTabActivity.class.getName(), intent.getComponent().getClassName());
        // its model can be kept, as a Bundle keeps it
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(
                ApplicationModelManager.getInstance().currentApp().getPageModels().peek());
        // one without a controls section
        Start.eval(home, "local context = helper:appContext({ pageId = 'bare' });"
                + " appSwitchService:switchPage(context)", "sandbox");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetroTabActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * The title of the page that a tab host's NormalActivity shows. Robolectric's activity thread
     * cannot launch a LocalActivityManager's activities, so the test launches the host's child
     * activity as the LocalActivityManager does, under the host.
     */
    private static String tab(Activity host, Bundle saved) throws Exception {
        ActivityController<NormalActivity> controller = Robolectric.buildActivity(NormalActivity.class,
                new Intent(host, NormalActivity.class));
        shadowOf(controller.get()).setParent(host);
        Page page = (Page) (saved == null ? controller.setup() : controller.setup(saved)).get().getPagePanel();
        Start.idle();
        return Start.title(page);
    }
}
