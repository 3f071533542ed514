/*
 * Drives the HTTP service against a JDK HttpServer on this machine, created before each test and
 * stopped after it. setUp resets and launches the program with the apps bundle, waits for its
 * first page and then registers four handlers. The first echoes the method, query, X-Test header
 * and body. The second serves the swappable file field and honours a Range header. The third
 * counts its calls and cuts its reply short. The last returns a zipped app package. The tests
 * check request building, download progress, retries and file naming, and installing app packages
 * through Lua run on the home page.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HTTP requests and downloads of the program against a server on this machine, and app packages
 * installed from a file and from a URL; the apps are the test bundle src/test/apps/apps.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private static final long TIMEOUT = 10000;

    private HttpServer server;

    private String base;

    /**
     * Body served by /file; it is volatile because the server's handler thread reads it while the
     * test thread replaces it between downloads.
     */
    private volatile byte[] file = "version one".getBytes();

    /**
     * Counts requests to /broken so the retry test can check the number of attempts; it is atomic
     * because handler threads increment it.
     */
    private final AtomicInteger brokenCalls = new AtomicInteger();

    private PageContainerActivity activity;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        Assets.apps("apps");
        // Waits until the launched activity shows its first page, so each test starts from a
        // loaded home page.
        activity = Start.awaitPage(Start.launch());
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Joins method, query, X-Test header and body with single spaces; a missing query
                // or header prints as null, so a bare GET gives "GET null null " with a trailing
                // space for the empty body.
                answer(exchange, 200, (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery()
                        + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                        + IOUtils.toString(exchange.getRequestBody(), "UTF-8")).getBytes("UTF-8"));
            }
        });
        server.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Reads the volatile field once, so a single reply never mixes two versions even
                // if the test swaps the field meanwhile.
                byte[] body = file;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    answer(exchange, 200, body);
                    return;
                }
                // Strips every non-digit, so "bytes=5-" gives 5; only an open-ended range from an
                // offset is understood.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                // An offset at or past the end, such as 11 for the 11 bytes of "version one", gets
                // 416 with no body.
                if (from >= body.length) {
                    answer(exchange, 416, new byte[0]);
                    return;
                }
                // For from = 5 and an 11-byte body this sends "bytes 5-10/11" and the last 6 bytes
                // with status 206.
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                answer(exchange, 206, Arrays.copyOfRange(body, from, body.length));
            }
        });
        server.createContext("/broken", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                brokenCalls.incrementAndGet();
                // announces more than it sends, then drops the connection
                exchange.sendResponseHeaders(200, 1000);
                exchange.getResponseBody().write(new byte[10]);
                exchange.getResponseBody().flush();
                // Closing after 10 of the 1000 announced bytes ends the body short of its declared
                // length.
                exchange.close();
            }
        });
        server.createContext("/Fourth.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The package is built anew on each request and has the same layout as the one the
                // file-install test writes for Third.
                answer(exchange, 200, appPackage("Fourth", "Fourth page"));
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once without waiting for open exchanges, which frees the port.
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For HttpServer a length of -1 means no body, while 0 would mean chunked, so an empty
        // reply such as the 416 passes -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * A zipped app as an app package holds it: its folder with the manifest and an index page, and
     * one entry that tries to leave the apps folder.
     */
    private static byte[] appPackage(String appId, String title) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Both entries sit under a folder named after appId; the manifest's index value "index"
        // matches the index.json written next.
        zip.putNextEntry(new ZipEntry(appId + "/manifest.json"));
        zip.write(("{\"appId\": \"" + appId + "\", \"version\": \"1.0.0\", \"name\": \"" + appId
                + "\", \"category\": \"user\", \"index\": \"index\", \"loadModel\": \"default\","
                + " \"metadata\": {}, \"scripts\": [], \"libraries\": []}").getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry(appId + "/index.json"));
        zip.write(("{\"layout\": [{\"qName\": \"label\", \"text\": \"" + title + "\", \"width\": 100,"
                + " \"height\": 20}]}").getBytes("UTF-8"));
        // The parent-relative entry lets the install test check that nothing is written beside the
        // apps folder.
        zip.putNextEntry(new ZipEntry("../escaped.txt"));
        zip.write("out".getBytes("UTF-8"));
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Takes the arguments two at a time as name then value; an odd count throws
     * ArrayIndexOutOfBoundsException when the last name has no value.
     */
    private static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return pairs;
    }

    @Test
    public void requestsCarryTheirQueryHeadersFormAndEntity() throws Exception {
        HttpService http = HttpService.httpService;
        assertEquals("GET null null ", http.getAsString(base + "/echo"));
        // The space in "a b" arrives form-encoded as a+b, and the second list arrives as request
        // headers.
        assertEquals("GET q=a+b X ", http.getAsString(base + "/echo", pairs("q", "a b"), pairs("X-Test", "X")));
        // Extra parameters are appended to a query the URL already has, joined with &, which gives
        // p=1&q=2.
        assertEquals("GET p=1&q=2 null ", http.getAsString(base + "/echo?p=1", pairs("q", "2")));
        assertEquals(200, http.get(base + "/echo").getStatusLine().getStatusCode());
        // The single list of a POST goes form-encoded into the body, so "Ann Lee" arrives as
        // name=Ann+Lee.
        assertEquals("POST null null name=Ann+Lee", http.postAsString(base + "/echo", pairs("name", "Ann Lee")));
        // With three lists the first is the body form, the second the query and the third the
        // headers.
        assertEquals("POST q=1 Y name=Bo", http.postAsString(base + "/echo", pairs("name", "Bo"), pairs("q", "1"),
                pairs("X-Test", "Y")));
        // A given entity is sent unchanged as the body, with no query or headers added.
        assertEquals("POST null null {\"a\":1}", http.postAsString(base + "/echo", new StringEntity("{\"a\":1}")));
        assertEquals("POST q=2 Z raw", http.postAsString(base + "/echo", new StringEntity("raw"), pairs("q", "2"),
                pairs("X-Test", "Z")));

        // without a system configuration, the library's defaults
        SystemConfig config = SystemConfig.CURRENT;
        // The try/finally puts the configuration back even when the assertion fails, so later
        // steps still see it.
        SystemConfig.CURRENT = null;
        try {
            assertEquals("GET null null ", http.getAsString(base + "/echo"));
        } finally {
            SystemConfig.CURRENT = config;
        }
        // a device without a mobile radio
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile network info registered, isMobile must report false.
        assertFalse(http.isMobile());

        // error paths: a missing page, and no server at all
        assertEquals(404, http.get(base + "/missing").getStatusLine().getStatusCode());
        assertNull(http.getAsString(base + "/missing"));
        // Once the server is stopped the connection fails, and get is expected to return null
        // rather than throw.
        server.stop(0);
        assertNull(http.get(base + "/echo"));
    }

    @Test
    public void downloadsReportProgressRetryAndKeepTheLatestFile() throws Exception {
        HttpService http = HttpService.httpService;
        // Records every monitor call as text, so whole call sequences can be compared.
        final List<String> progress = new ArrayList<String>();
        ProgressMonitor monitor = new ProgressMonitor() {
            public void init(long max) {
                progress.add("init " + max);
            }

            public void init(long max, long value) {
                progress.add("init " + max + " " + value);
            }

            public long perform(long delta) {
                progress.add("perform " + delta);
                return delta;
            }

            public void done() {
                progress.add("done");
            }

            public void cancel() {
                progress.add("cancel");
            }
        };
        File first = http.download(base + "/file?v=1", monitor);
        // The 11 bytes of "version one" come in one step: init with total 11 and start 0, one
        // perform of 11, then done.
        assertEquals(Arrays.asList("init 11 0", "perform 11", "done"), progress);
        // With a monitor, the file is named after the MD5 hex of the full URL, query included,
        // inside the sandbox temp root.
        assertEquals(new File(GlobalSandbox.sandbox().getTempRoot(), DigestUtils.md5Hex(base + "/file?v=1")), first);
        assertEquals("version one", FileUtils.readFileToString(first));

        // without the query in the hash, the same file; each download gives what the server has now
        file = "version two, longer".getBytes();
        // Passing false names the file after the URL without its query, so the v=2, v=3 and v=4
        // downloads all write the same file.
        File second = http.download(base + "/file?v=2", false, null);
        assertEquals(new File(GlobalSandbox.sandbox().getTempRoot(), DigestUtils.md5Hex(base + "/file")), second);
        assertEquals("version two, longer", FileUtils.readFileToString(second));
        // Each body is longer than the file already on disk, for example 27 bytes after 19, so a
        // resume from the old length would add only the new tail; the assertions expect the whole
        // current body.
        file = "version three, longer still".getBytes();
        assertEquals("version three, longer still", FileUtils.readFileToString(http.download(base + "/file?v=3", false, null)));
        file = "version four, the longest one".getBytes();
        assertEquals("version four, the longest one", FileUtils.readFileToString(http.download(base + "/file?v=4", false, null)));

        // a broken download is tried as often as asked, then given up
        progress.clear();
        // The 2 is the number of attempts: the handler must be hit exactly twice, the monitor's
        // last call must be cancel, and no partial file may remain.
        assertNull(http.download(base + "/broken", 2, monitor));
        assertEquals(2, brokenCalls.get());
        assertEquals("cancel", progress.get(progress.size() - 1));
        assertFalse(new File(GlobalSandbox.sandbox().getTempRoot(), DigestUtils.md5Hex(base + "/broken")).exists());
        // A 404 with a single attempt and no monitor also gives null.
        assertNull(http.download(base + "/missing", 1, null));
    }

    @Test
    public void appPackagesInstallFromAFileAndAUrlAndShowTheirPages() throws Exception {
        // The package is written to the temp root so installFile can read it from a path.
        File zip = new File(GlobalSandbox.sandbox().getTempRoot(), "Third.zip");
        FileUtils.writeByteArrayToFile(zip, appPackage("Third", "Third page"));
        Page home = Start.page(activity);
        // The Lua installs, scans and pushes Third; eval returns the Lua global installed, which
        // must be true.
        assertEquals(Boolean.TRUE, Start.eval(home, "local global = sandbox:getGlobalSandbox()"
                + " installed = global:installFile('" + zip.getAbsolutePath() + "', 'Third')"
                + " global:scanApp('Third')"
                + " local context = helper:appContext({ appId = 'Third', sandbox = sandbox })"
                + " appSwitchService:pushApp(context)", "installed"));
        // Waits until the pushed page shows the label text taken from index.json.
        assertEquals("Third page", Start.awaitTitle(activity, "Third page"));
        // the entry that tries to leave the apps folder is not written
        assertFalse(new File(GlobalSandbox.sandbox().getAppsRoot().getParentFile(), "escaped.txt").exists());

        // installURL fetches the package from the local handler at version 1.0.0, and the app is
        // pushed with no scanApp call first.
        assertEquals(Boolean.TRUE, Start.eval(home, "local global = sandbox:getGlobalSandbox()"
                + " installed = global:installURL('" + base + "/Fourth.zip', 'Fourth', '1.0.0')"
                + " local context = helper:appContext({ appId = 'Fourth', sandbox = sandbox })"
                + " appSwitchService:pushApp(context)", "installed"));
        assertEquals("Fourth page", Start.awaitTitle(activity, "Fourth page"));
        // The index file must be unpacked into the app's own folder under the apps root.
        assertTrue(new File(GlobalSandbox.sandbox().getAppsRoot(), "Fourth/index.json").isFile());
    }
}
