/*
 * Exercises plugin discovery and installation after launch. setUp gives this app a sharedUserId
 * and installs a shadow package with the same id. That package's APK is a temp zip holding
 * assets/plugin_res.zip, built from the plugin bundle with an apps.list that maps the Plugin app
 * to a version. PluginUtils runs on a background thread through call while the test thread idles
 * the main looper. The first test checks the unpacked app, its stored version and that its page
 * opens. The second covers a newer version in another package, an unknown package, a bundle
 * without apps.list, and a server that answers 500.
 */
package com.hp.eos.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plugins as their caller uses them after the start: packages sharing this app's sharedUserId
 * whose plugin_res.zip asset holds the test bundle src/test/apps/plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Bounds how long call idles the main looper while it waits for the background result.
     */
    private static final long TIMEOUT = 10000;

    private static final String PLUGIN = "com.hp.h3c.plugin";

    private PageContainerActivity activity;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        activity = Start.awaitPage(Start.launch());
        Application app = RuntimeEnvironment.getApplication();
        // This app's own package gets the shared user id, so a package that declares the same id
        // counts as a plugin.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).sharedUserId =
                "com.hp.h3c.shared";
        install(PLUGIN, "com.hp.h3c.shared", "2.1.0");
    }

    /**
     * Installs a package whose APK holds the plugin bundle at a version.
     */
    private static void install(String packageName, String sharedUserId, String version) throws Exception {
        // The apps.list entry is a JSON map from app id to version, for example
        // {"Plugin":"2.1.0"}.
        install(packageName, sharedUserId, Assets.zip("plugin",
                Collections.singletonMap("apps.list", ("{\"Plugin\":\"" + version + "\"}").getBytes("UTF-8"))));
    }

    private static void install(String packageName, String sharedUserId, byte[] bundle) throws Exception {
        // Each call writes a new temp file, which is deleted when the JVM exits.
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/plugin_res.zip"));
        zip.write(bundle);
        zip.close();

        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.sharedUserId = sharedUserId;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        // Both source paths point at the temp APK, so the bundle is found whichever path is read.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Runs the caller's part on a background thread, letting the main looper run meanwhile.
     */
    private static <T> T call(Callable<T> caller) throws Exception {
        // Each call uses a new single-thread executor; the loop idles the main looper until the
        // result is ready or TIMEOUT passes, and get then returns the value or rethrows the
        // caller's failure wrapped in an ExecutionException.
        Future<T> result = Executors.newSingleThreadExecutor().submit(caller);
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            Start.idle();
        }
        return result.get();
    }

    @Test
    public void pluginIsFoundInstalledAndOpened() throws Exception {
        install("com.hp.h3c.other", null, "2.1.0");
        assertEquals(Boolean.TRUE, call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // com.hp.h3c.other has no shared user id, so only the package that shares this
                // app's id is listed.
                ArrayList<PackageInfo> plugins = PluginUtils.getPluginPackageInfos();
                assertEquals(1, plugins.size());
                assertEquals(PLUGIN, plugins.get(0).packageName);
                assertFalse(PluginUtils.isPluginInstalled(PLUGIN));
                boolean installed = PluginUtils.installPlugin(PLUGIN);
                // Rescans the apps before the second check, which must then report the plugin
                // installed.
                GlobalSandbox.sandbox().scanApps();
                return installed && PluginUtils.isPluginInstalled(PLUGIN);
            }
        }));
        // the skin server stand-in chose the default skin
        File apps = GlobalSandbox.sandbox().getAppsRoot();
        // The index comes from the bundle and must name the Plugin app.
        assertTrue(FileUtils.readFileToString(new File(apps, "Plugin/index.json"), "UTF-8").contains("\"Plugin\""));
        // The installed version is stored in the default preferences under the app id.
        assertEquals("2.1.0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("Plugin", null));

        Start.eval(Start.page(activity), "local context = helper:appContext({ appId = 'Plugin', sandbox = sandbox });"
                + " appSwitchService:pushApp(context)", "sandbox");
        assertEquals("Plugin", Start.awaitTitle(activity, "Plugin"));
    }

    @Test
    public void newerBundleIsReinstalledAndServerErrorFailsTheInstall() throws Exception {
        Callable<Boolean> installing = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PluginUtils.installPlugin(PLUGIN);
            }
        };
        // The first install stores version 2.1.0.
        assertEquals(Boolean.TRUE, call(installing));
        // the same app, newer, from a second package (Robolectric keeps serving a package's first APK)
        install(PLUGIN + "2", "com.hp.h3c.shared", "2.2.0");
        // The 2.2.0 bundle of the second package must count as not installed, since the stored
        // version is 2.1.0.
        assertEquals(Boolean.FALSE, call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PluginUtils.isPluginInstalled(PLUGIN + "2");
            }
        }));

        // a package that is not there, and one whose bundle lacks its apps.list
        assertFalse(PluginUtils.isPluginInstalled("com.hp.h3c.missing"));
        // A zip with no entries, which stands for a bundle that has no apps.list.
        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        new ZipOutputStream(empty).close();
        install(PLUGIN + "3", "com.hp.h3c.shared", empty.toByteArray());

        // Stops the server that Start runs and binds a new one to the same host and port, read
        // from the $server sandbox value.
        Start.stopServer();
        URI server = URI.create(GlobalSandbox.sandbox().get("$server").toString());
        HttpServer failing = HttpServer.create(new InetSocketAddress(server.getHost(), server.getPort()), 0);
        // A one-element array lets the anonymous handler read the status that the test changes
        // later.
        final int[] status = { 200 };
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // no skins, then a server error
                exchange.sendResponseHeaders(status[0], status[0] == 200 ? 2 : -1);
                exchange.getResponseBody().write("{}".getBytes("UTF-8"), 0, status[0] == 200 ? 2 : 0);
                exchange.close();
            }
        });
        failing.start();
        try {
            assertEquals(Boolean.FALSE, call(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The install result is ignored; only isPluginInstalled is checked, and it
                    // must be false for a bundle without apps.list.
                    PluginUtils.installPlugin(PLUGIN + "3");
                    return PluginUtils.isPluginInstalled(PLUGIN + "3");
                }
            }));
            // With the server answering 500, installing the first plugin again must now fail.
            status[0] = 500;
            assertEquals(Boolean.FALSE, call(installing));
        } finally {
            failing.stop(0);
        }
    }
}
