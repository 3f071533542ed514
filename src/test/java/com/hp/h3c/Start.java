package com.hp.h3c;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaState;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import skinserver.SkinServer;

/**
 * The program's start as a user runs it, under Robolectric: the skin server stand-in, the
 * launcher activity, the runtime's start thread and the page activity it hands over to.
 */
public final class Start {

    private static final long TIMEOUT = 30000;

    private static final int REGISTRYINDEX = -1001000;

    private static SkinServer server;

    private Start() {
    }

    /**
     * The skin server stand-in, at the address that app.properties names.
     */
    public static synchronized SkinServer server() throws Exception {
        if (server == null) {
            Properties properties = new Properties();
            InputStream in = RuntimeEnvironment.getApplication().getAssets().open("app.properties");
            properties.load(in);
            in.close();
            server = SkinServer.start(properties.getProperty("server.http"));
        }
        return server;
    }

    /**
     * Stops the skin server stand-in; the next start starts it again.
     */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Launches the activity of the launch intent, as the launcher of the device does.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    public static Activity launch(Class<? extends Activity> launcher, Intent intent) throws Exception {
        server();
        // granted at install, as the permissions of the manifest are on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Runs the main looper until the launcher hands over to the page activity, which is then
     * started and shown; null when the start ends in an alert instead.
     */
    public static PageContainerActivity awaitPage(Activity launcher) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        Intent next = null;
        while (next == null && alert() == null && System.currentTimeMillis() < end) {
            idle();
            next = shadowOf(launcher).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        Class<? extends Activity> page = Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class);
        PageContainerActivity activity = (PageContainerActivity) Robolectric.buildActivity(page, next)
                .setup().get();
        while (page(activity) == null && System.currentTimeMillis() < end) {
            idle();
        }
        return activity;
    }

    /**
     * Lets the posted work run.
     */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /**
     * The alert on screen, or null.
     */
    public static AlertDialog alert() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * The alert's message, waiting for it to show.
     */
    public static String awaitAlert() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (alert() == null && System.currentTimeMillis() < end) {
            idle();
        }
        AlertDialog alert = alert();
        if (alert == null) {
            return null;
        }
        TextView message = (TextView) alert.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The page on top of the page activity, or null before it has been built.
     */
    public static Page page(PageContainerActivity activity) {
        if (ApplicationModelManager.getInstance().currentApp() == null) {
            return null;
        }
        NormalFragment fragment = (NormalFragment) activity.getSupportFragmentManager().findFragmentByTag(
                ApplicationModelManager.getInstance().currentApp().getPageModels().peek().toString());
        return fragment == null || !(fragment.getPagePanel() instanceof Page)
                || !((Page) fragment.getPagePanel()).isCreated() ? null : (Page) fragment.getPagePanel();
    }

    /**
     * The text of a page's first widget, which the test bundles' pages give their title.
     */
    public static String title(Page page) throws Exception {
        return ((TextView) ((ViewWidget<?>) rootWidget(page)).getSubitems().get(0).innerView()).getText()
                .toString();
    }

    /**
     * The title of the page on top, waiting a while for the expected one to be built.
     */
    public static String awaitTitle(PageContainerActivity activity, String expected) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        String title = null;
        while (!expected.equals(title) && System.currentTimeMillis() < end) {
            idle();
            Page page = page(activity);
            title = page == null ? null : title(page);
        }
        return title;
    }

    /**
     * Runs Lua in the page's environment and reads back one of its globals.
     */
    public static Object eval(Page page, String script, String global) {
        PageSandbox sandbox = page.getPageSandbox();
        sandbox.eval(script);
        LuaState L = sandbox.getState();
        L.lock();
        try {
            L.rawGetI(REGISTRYINDEX, sandbox.envRef);
            L.getField(-1, global);
            Object value = L.toObject(-1);
            L.pop(2);
            return value;
        } finally {
            L.unlock();
        }
    }

    /**
     * Waits for a global of the page's Lua to be set, letting the posted work run meanwhile.
     */
    public static Object await(Page page, String global) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        Object value;
        while ((value = eval(page, "", global)) == null && System.currentTimeMillis() < end) {
            idle();
        }
        return value;
    }

    /**
     * The widget at the root of the page.
     */
    public static AbstractUIWidget<?> rootWidget(Page page) throws Exception {
        Field field = Page.class.getDeclaredField("rootWidget");
        field.setAccessible(true);
        return (AbstractUIWidget<?>) field.get(page);
    }

    /**
     * Forgets the runtime of an earlier start, as a new process of the app would: the next launch
     * starts it again.
     */
    public static void reset() throws Exception {
        RuntimeContext.setRootActivity(null);
        Field started = RuntimeContext.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        ApplicationModelManager.getInstance().clear();
    }
}
