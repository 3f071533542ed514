/*
 * Launches the H3C app and checks the bootstrap app's index page and the Lua runtime behind it.
 * Each test begins with Start.reset. start then launches, requires an H3CPageControllerActivity
 * and returns its page, and child picks a widget by position under the root view widget. Lua runs
 * through Start.eval, given source and the name of a global whose value it returns, and each alert
 * is read and closed before the next step. The last test rebuilds the bundled apps.zip at a new
 * version and checks that the next start installs it.
 */
package com.hp.h3c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ButtonWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.h3c.service.SendMailServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The H3C app started from its launcher: the bootstrap app's index page and what its Lua reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Start.reset();
    }

    private Page start() throws Exception {
        PageContainerActivity activity = Start.awaitPage(Start.launch());
        assertTrue(activity instanceof H3CPageControllerActivity);
        return Start.page(activity);
    }

    /**
     * Positions follow the root's subitems in order: the test treats 0 as the title text view and
     * 1 as the button.
     */
    private static AbstractUIWidget<?> child(Page page, int index) throws Exception {
        return ((ViewWidget<?>) Start.rootWidget(page)).getSubitems().get(index);
    }

    @Test
    public void launcherShowsTheBootstrapIndexPage() throws Exception {
        Page page = start();
        TextView title = (TextView) child(page, 0).innerView();
        assertEquals("Hello from Bootstrap", title.getText().toString());

        GlobalSandbox sandbox = GlobalSandbox.sandbox();
        // These show the install ran: home.json unpacked under the apps root, Bootstrap's
        // $installed flag saved as the string true, message.txt in the data folder and APP_VERSION
        // set in the sandbox.
        assertTrue(new File(sandbox.getAppsRoot(), "Bootstrap/home.json").isFile());
        assertEquals("true", RuntimeContext.getSystemDatabase().loadString("Bootstrap", "$installed"));
        assertTrue(sandbox.getDataFolder("message.txt").isFile());
        assertEquals("1.0.0", sandbox.get("APP_VERSION"));
        // Push start is seen only in the log, since PushManager.startWork just logs the key it is
        // given; the log is scanned for the app's key.
        boolean pushStarted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            pushStarted |= item.msg.contains("key local-push-key");
        }
        assertTrue(pushStarted);

        // the user presses the button, whose script sets the title
        ((ButtonWidget) child(page, 1)).innerView().performClick();
        // idle runs the work queued by the click before the title is read again.
        Start.idle();
        assertEquals("Started", title.getText().toString());
    }

    @Test
    public void bootstrapLuaReachesTheGlobals() throws Exception {
        Page page = start();

        Start.eval(page, "alert('Hello from Lua')", "alert");
        assertEquals("Hello from Lua", Start.awaitAlert());
        Start.alert().dismiss();

        // confirm runs inside ask, which is fetched as a LuaFunction and executed so the test can
        // answer the dialog. Pressing the positive button leaves answer at 1, read back as the
        // Double 1.0.
        Start.eval(page, "function ask() answer = confirm('Question', 'Go on?', 'Yes', 'No') end", "ask");
        ((LuaFunction) Start.eval(page, "", "ask")).executeWithoutReturnValue();
        assertEquals("Go on?", Start.awaitAlert());
        Start.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        assertEquals(1.0, Start.eval(page, "", "answer"));

        // a failing handler is shown, and Lua goes on
        Start.eval(page, "function broken() error('boom') end", "broken");
        ((LuaFunction) Start.eval(page, "", "broken")).executeWithoutReturnValue();
        // Only the error's message has to appear in the alert text.
        assertTrue(Start.awaitAlert().contains("boom"));
        Start.alert().dismiss();

        // a function of the app's, called without a callback, hands its results to none
        Start.eval(page, "local app = sandbox:getAppSandbox()"
                + "; app:eval('function ping(done) done(1); pinged = true end'); app:call('ping', nil, nil)", "pinged");
        // ping gets nil as its callback argument yet calls done(1) before setting pinged. So await
        // sees true only if that call went through without stopping ping.
        assertEquals(Boolean.TRUE, Start.await(page, "pinged"));

        // space assigns two numbers to w and h, and both must be positive.
        assertTrue((Double) Start.eval(page, "w, h = space('Hello', 20, 100)", "w") > 0);
        assertTrue((Double) Start.eval(page, "", "h") > 0);

        assertTrue(Start.eval(page, "device = registry.getService('device')", "device")
                instanceof LUA_DeviceInfoService);
    }

    @Test
    public void everyRegisteredServiceAnswersFromLua() throws Exception {
        Page page = start();
        // The Lua collects each service name the registry answers nil for into missing, which
        // comes back as a Map. The map's text is the assertion message, so a failure names the
        // missing services.
        Object missing = Start.eval(page, "missing = {}"
                + " for _, name in ipairs({'device', 'locale', 'download', 'appmanagement',"
                + " 'documentpreview', 'location', 'email', 'contacts', 'photo', 'image', 'file',"
                + " 'localnotification', 'screen', 'beacon', 'zbar', 'barcode', 'socialnetwork',"
                + " 'gestureService'}) do"
                + " if registry.getService(name) == nil then missing[#missing + 1] = name end end",
                "missing");
        assertTrue(String.valueOf(missing), ((Map<?, ?>) missing).isEmpty());
        // the app layer's e-mail service replaces the framework's
        assertTrue(Start.eval(page, "email = registry.getService('email')", "email") instanceof SendMailServiceImpl);
    }

    @Test
    public void newerVersionInAppsListIsReinstalledOnTheNextStart() throws Exception {
        start();
        Start.reset();
        // Only apps.zip changes between the two starts, to version 1.1.0.
        Assets.change(Collections.singletonMap("apps.zip", appsZipOfVersion("1.1.0")));

        start();
        // Both the app sandbox's version and the manifest written on disk must show the new
        // version.
        assertEquals("1.1.0", GlobalSandbox.sandbox().getAppSandbox("Bootstrap").getAppVersion());
        String manifest = FileUtils.readFileToString(
                new File(GlobalSandbox.sandbox().getAppsRoot(), "Bootstrap/manifest.json"));
        assertTrue(manifest.contains("1.1.0"));
    }

    /**
     * The built-in apps.zip, with the Bootstrap app at another version.
     */
    private static byte[] appsZipOfVersion(String version) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("apps.zip");
        ZipInputStream zip = new ZipInputStream(in);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            // IOUtils reads the ZipInputStream only up to the end of the current entry, so each
            // entry is taken whole as UTF-8 text.
            String content = IOUtils.toString(zip, "UTF-8");
            // Every 1.0.0 in apps.list and Bootstrap/m1 becomes the given version, for example
            // 1.1.0. Other entries are copied unchanged.
            if (entry.getName().equals("apps.list") || entry.getName().equals("Bootstrap/m1")) {
                content = content.replace("1.0.0", version);
            }
            // A fresh entry is used so sizes recorded for the old content are not carried over to
            // the rewritten text.
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(content.getBytes("UTF-8"));
        }
        // Closing writes the zip's central directory, so the bytes are taken only after this.
        out.close();
        in.close();
        return bytes.toByteArray();
    }
}
